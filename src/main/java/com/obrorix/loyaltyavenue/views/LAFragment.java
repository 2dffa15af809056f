/*
 * Base fragment whose reload and NFC-tag hooks do nothing until overridden.
 */
package com.obrorix.loyaltyavenue.views;

import android.nfc.Tag;
import android.support.v4.app.Fragment;

public class LAFragment extends Fragment{

    public void reload(){

    }

    protected boolean handleNfcTag(Tag tag){
        return false;
    }

}
