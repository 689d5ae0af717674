/*
 * An empty subclass of the support FileProvider; all behavior comes from FileProvider.
 */
package com.gallalio.android.desktopnotes;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
