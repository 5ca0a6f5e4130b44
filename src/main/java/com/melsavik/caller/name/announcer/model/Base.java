/*
 * Gives subclasses a toString that renders the object's fields as JSON through Gson.
 */
package com.melsavik.caller.name.announcer.model;

import com.google.gson.Gson;

public class Base {
    @Override
    public  String toString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
