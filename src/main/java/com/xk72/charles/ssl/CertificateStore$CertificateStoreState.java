package com.xk72.charles.ssl;

public enum CertificateStore$CertificateStoreState {
    UNINITIALISED,
    LOCKED,
    UNLOCKED
}
