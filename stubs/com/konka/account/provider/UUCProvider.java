// Stand-in for the TV maker's account library, which can't be had here: it gives only what
// ComFields calls, the signed-in account's open id, read as the secure setting "open_id".
package com.konka.account.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class UUCProvider {

    private final ContentResolver contentResolver;

    public UUCProvider(Context context, ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Null where no account is signed in.
     */
    public String getOpenID() {
        return Settings.Secure.getString(contentResolver, "open_id");
    }
}
