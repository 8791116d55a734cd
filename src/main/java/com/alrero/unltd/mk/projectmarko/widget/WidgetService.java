package com.alrero.unltd.mk.projectmarko.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import unnamed.TaskWidgetFactory;

/**
 * Remote View service that creates factory of view items for specific widget(widgets can have different views)
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory receives the whole intent, including the widget id extra set by
        // WidgetListProvider.
        return new TaskWidgetFactory(getApplicationContext(), intent);
    }
}
