/*
 * Browser activity with no members of its own; HexFileBrowseActivity_ adds extras handling and an
 * intent builder.
 */
package tuba.tools.browser;

public class HexFileBrowseActivity extends FileBrowserActivity {
}
