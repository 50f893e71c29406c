/*
 * Supplies a two-page tab pager: position 0 is a TeyFragment titled "Ubicación" and position 1 is
 * a HistorialFragment titled "Historial", so getCount, getPageTitle and getItem must agree on
 * these two positions.
 */
package com.altarix.clases;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.altarix.HistorialFragment;
import com.altarix.TeyFragment;

public class ClientePagerAdapter extends FragmentPagerAdapter {
    public ClientePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String titulo = "";
        switch (position) {
            case  0:
                titulo="Ubicación";
                break;
            case 1:
                titulo="Historial";
                break;
        }
        return titulo;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = new TeyFragment();
                break;
            case 1:
                fragment = new HistorialFragment();
                break;
        }
        return fragment;
    }
}
