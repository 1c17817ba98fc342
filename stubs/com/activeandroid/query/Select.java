/* Part of the ActiveAndroid stand-in (see com/activeandroid/ActiveAndroid.java): SELECT * FROM a Model's table. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From("SELECT *", table);
    }
}
