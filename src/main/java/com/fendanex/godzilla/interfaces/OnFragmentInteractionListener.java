/*
 * Callback that hands a Bundle of data to whoever implements it.
 */
package com.fendanex.godzilla.interfaces;

import android.os.Bundle;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Bundle data);
}
