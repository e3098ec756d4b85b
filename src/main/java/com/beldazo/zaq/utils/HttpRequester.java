/*
 * Callbacks a screen offers request code: toast, progress bar, button.
 */
package com.beldazo.zaq.utils;

public interface HttpRequester {
    void toastMessage(String text);

    void showProgressBar();

    void showButton();
}
