/*
 * Builds a GET service task that fetches a site's logo by the site's remote id.
 */
package com.solravex.tesalocklibrary;

class SiteLogoRequest extends ServiceTask {

    SiteLogoRequest(Site site) {
        super("site/logo/" + site.getRemoteId(), WebServiceTask.HttpMethod.GET);
    }

}
