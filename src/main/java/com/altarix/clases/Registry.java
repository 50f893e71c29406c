/*
 * Wraps the app's shared preferences file, named after the app_name string resource and opened in
 * multi-process mode; OpenToRead must run before getReader, and OpenToWrite before getEditor, or
 * they return null.
 */
package com.altarix.clases;

import android.content.Context;
import android.content.SharedPreferences;

import com.altarix.R;

public class Registry {
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences  settingsActivity;
    private Context contexto;

    public Registry(Context _contexto){
        this.contexto=_contexto;
    }

    public void OpenToRead(){
        settingsActivity=contexto.getSharedPreferences(contexto.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
    }

    public void OpenToWrite(){
        settingsActivity=contexto.getSharedPreferences(contexto.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
        prefEditor = settingsActivity.edit();
    }

    /**
     * Edits take effect only once the caller commits or applies this editor.
     */
    public SharedPreferences.Editor getEditor(){
        return prefEditor;
    }

    public SharedPreferences getReader(){
        return  settingsActivity;
    }
}
