/*
 * Empty subclass of the AndroidX FileProvider; all behavior comes from the superclass.
 */
package net.dalbetro.android.mynotes.provider;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
