// Stand-in for LGT's ARM app, the licence service: it finds no purchase record
// for any id, so it always refuses.
package com.lgt.arm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ArmService extends Service {

    private final ArmInterface.Stub mBinder = new ArmInterface.Stub() {

        public int executeArm(String aid) {
            System.out.println("ArmService executeArm aid:" + aid);
            return -268435447; // no purchase record
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
