// Stand-in for Google's Tasks API (see README).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
