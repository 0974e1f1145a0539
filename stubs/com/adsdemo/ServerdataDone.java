// Stand-in for the maker's ad module (com.adsdemo.ServerdataDone): the answer of
// Splash_Activity.datainstilize.
package com.adsdemo;

public interface ServerdataDone {
    void onsuccess();

    void fail();

    void reloadActivity();
}
