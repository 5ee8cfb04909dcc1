package app.display;

import android.net.Uri;
import android.os.Bundle;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Objects;

import q0.o1_2;

public final class SettingsHelper implements q0.h_2.a_2 {
    @Override
    public q0.h_2 d(Bundle bundle) {
        final Bundle bundle2 = bundle.getBundle(o1_2.g_2.m);
        final o1_2.e_2 fromBundle = (bundle2 == null) ? null : (o1_2.e_2) o1_2.e_2.s.d(bundle2);
        final Bundle bundle3 = bundle.getBundle(o1_2.g_2.n);
        final o1_2.a_2 fromBundle2 = (bundle3 != null) ? (o1_2.a_2) o1_2.a_2.e.d(bundle3) : null;
        final ArrayList parcelableArrayList = bundle.getParcelableArrayList(o1_2.g_2.o);
        ImmutableList itemList;
        if (parcelableArrayList == null) {
            itemList = ImmutableList.of();
        }
        else {
            itemList = m2.b_2.a(new BundleItemCreator(), parcelableArrayList);
        }
        final ArrayList parcelableArrayList2 = bundle.getParcelableArrayList(o1_2.g_2.q);
        ImmutableList immutableList;
        if (parcelableArrayList2 == null) {
            immutableList = ImmutableList.of();
        }
        else {
            immutableList = m2.b_2.a(o1_2.j.q, parcelableArrayList2);
        }
        return new o1_2.g_2(Objects.requireNonNull((Uri) bundle.getParcelable(o1_2.g_2.k)), bundle.getString(o1_2.g_2.l), fromBundle, fromBundle2, itemList, bundle.getString(o1_2.g_2.p), immutableList, null);
    }

    // Name of a command type code.
    public static String stateName(int n) {
        if (n == 1) {
            return "STOP";
        }
        if (n == 2) {
            return "PLUG";
        }
        if (n == 3) {
            return "OWN";
        }
        if (n == 4) {
            return "ATTACH";
        }
        if (n == 5) {
            return "BIND";
        }
        if (n == 6) {
            return "ACTIVATE_READ";
        }
        if (n == 7) {
            return "ACTIVATE_WRITE";
        }
        if (n == 8) {
            return "HICCUP";
        }
        if (n == 9) {
            return "PIPE_TERM";
        }
        if (n == 10) {
            return "PIPE_TERM_ACK";
        }
        if (n == 11) {
            return "TERM_REQ";
        }
        if (n == 12) {
            return "TERM";
        }
        if (n == 13) {
            return "TERM_ACK";
        }
        if (n == 14) {
            return "REAP";
        }
        if (n == 15) {
            return "REAP_ACK";
        }
        if (n == 16) {
            return "REAPED";
        }
        if (n == 17) {
            return "INPROC_CONNECTED";
        }
        if (n == 18) {
            return "DONE";
        }
        if (n == 19) {
            return "CANCEL";
        }
        // Codes outside 1..19, including 0 and negatives, return the four-letter string "null",
        // never a null reference.
        return "null";
    }

}
