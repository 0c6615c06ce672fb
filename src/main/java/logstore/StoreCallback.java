package logstore;

import errors.StoreFailure;

/** Told once a store operation ends: null on success, else the failure. */
public interface StoreCallback {
    void onComplete(StoreFailure failure);
}
