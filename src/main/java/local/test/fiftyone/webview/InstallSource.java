/* Where this installation came from; the launcher activity sets it from its launch intent. */
package local.test.fiftyone.webview;

final class InstallSource {
  /** Null when the launch names none, and submit makes a random UUID. */
  static volatile String id;
}
