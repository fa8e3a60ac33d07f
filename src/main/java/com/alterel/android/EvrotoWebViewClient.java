/*
 * WebViewClient for the app's web views. The constructor flag, set when interaction is disabled,
 * decides whether a tapped link loads in the same view or is held back. SSL errors are logged by
 * type, and any case that does not return early cancels the load.
 */
package com.alterel.android;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EvrotoWebViewClient extends WebViewClient {
    boolean disable;
    public EvrotoWebViewClient(boolean disable)
    {
        this.disable = disable;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        // Each link navigation switches the view to no-cache, and the setting stays on that
        // WebView for all later loads.
        view.getSettings().setCacheMode ( WebSettings.LOAD_NO_CACHE ) ;
        if(!disable) {
            // Loading in the same view and returning true keeps the link from being passed to
            // another app.
            view.loadUrl(url);
            return true;
        }else
        {
            // Block navigation unless the URL is nothing but its host

            Uri tempbase = Uri.parse(url);


            return !url.equals(tempbase.getHost());

        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // Only these six primary errors are inspected; any other error falls straight through to
        // cancel.
        if(error.getPrimaryError() == SslError.SSL_DATE_INVALID ||
                error.getPrimaryError() == SslError.SSL_EXPIRED ||
                error.getPrimaryError() == SslError.SSL_IDMISMATCH ||
                error.getPrimaryError() == SslError.SSL_UNTRUSTED ||
                error.getPrimaryError() == SslError.SSL_INVALID ||
                error.getPrimaryError() == SslError.SSL_NOTYETVALID)
        {

            String organization = error.getCertificate().getIssuedTo().getOName();

            if(error.getPrimaryError() == SslError.SSL_DATE_INVALID) {
                System.out.println("SSL Primary Error " + "The date of the certificate is invalid");
            }
            else if(error.getPrimaryError() == SslError.SSL_EXPIRED)
            {
                System.out.println("SSL Primary Error " + "The certificate has expired");
                if(organization.equals("EvroTo Software Ltd"))
                {
                    handler.proceed();
                    return;
                }
            }
            else if(error.getPrimaryError() == SslError.SSL_IDMISMATCH)
            {
                System.out.println("SSL Primary Error " + "Hostname mismatch");
                if(organization.equals("EvroTo Software Ltd"))
                {
                    handler.proceed();
                    return;
                }
            }
            else if(error.getPrimaryError() == SslError.SSL_UNTRUSTED)
            {
                System.out.println("SSL Primary Error " + "The certificate authority is not trusted");
                if(organization.equals("EvroTo Software Ltd"))
                {
                    handler.proceed();
                    return;
                }
            }

        }
        // Reached by every error that no earlier branch returned from, so the page load is
        // stopped.
        handler.cancel();
    }
}
