/*
 * Stand-in for the management server's lock box of trusted credentials: the storage-system
 * credentials of the stand-in data.
 */
package com.hp.tpd.share;

import com.hp.tpd.share.lockbox.LockBoxException;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInData;

public class CredentialUtils {

    public static List<TPDTrustedCredentials> getFromLockBox() throws LockBoxException {
        List<TPDTrustedCredentials> credentials = new ArrayList<>();
        for (Map<String, Object> credential : StandInData.get().<Map<String, Object>>list("trustedCredentials")) {
            credentials.add(new TPDTrustedCredentials(credential));
        }
        return credentials;
    }
}
