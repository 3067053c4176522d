package com.lgt.arm;

// Binder interface of LGT's ARM app, which checks an application's licence.
interface ArmInterface {
    int executeArm(String aid);
}
