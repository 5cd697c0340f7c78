/*
 * Exposes the configuration store as a read-only content provider: onCreate, query and
 * openAssetFile go to one ConfigProviderDelegate, with this provider as the first argument.
 * delete, insert, update and getType do nothing and return zero rows or null.
 */
package com.dortero.swiftkeyconfigurator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

public class ConfigProvider extends ContentProvider {
    /**
     * One delegate per provider. Its database helper exists only after onCreate, which the
     * platform calls before query.
     */
    private final ConfigProviderDelegate delegate = new ConfigProviderDelegate();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return delegate.onCreate(this);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        return delegate.openAssetFile(this, uri, mode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return delegate.query(this, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
