/* Where this installation came from; the launcher activity sets it from its launch intent. */
package local.test.fiftyone.webview;

final class InstallSource {
  /** Stays null when the launch intent names no installation, and submit makes a random UUID. */
  static volatile String id;

  private InstallSource() {}
}
