/*
 * Forwards each refreshed Firebase Instance ID registration token, read back from
 * FirebaseInstanceId, to CommonUtils.updateFcmToken with the application context.
 */
package com.app.papplite.Services;

import com.app.papplite.util.CommonUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        CommonUtils.updateFcmToken(getApplicationContext(),refreshedToken);
    }

}
