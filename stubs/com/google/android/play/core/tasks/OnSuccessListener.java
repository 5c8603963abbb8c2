// Stand-in for the Play in-app review API (the store shows nothing here): requests succeed at once.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
