/*
 * Hands each widget list request to a new WidgetDataFactory, built from the application context
 * and the request's intent.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service providing the widget's list views.
 */
public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetDataFactory(getApplicationContext(), intent);
    }
}
