// Stand-in: the saved state of the Dorratro app's results bar, which the library hands back by name.
package com.dorratro.view.bar;

import com.dorratro.DorratroBarState;

import java.io.Serializable;

public class ActionBarViewState implements Serializable {

    public final String query;
    public final DorratroBarState openState;

    public ActionBarViewState(String query, DorratroBarState openState) {
        this.query = query;
        this.openState = openState;
    }
}
