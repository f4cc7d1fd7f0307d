/*
 * Keeps three static, tag-keyed registries of listeners and tells each registry's listeners when
 * language, category or language-list data changes. init must run before any notify method,
 * because each notify builds a Handler from the stored context's main looper and a null context
 * throws NullPointerException. Notifications are posted rather than run inline, so listeners are
 * always called later on the main thread, whatever thread asked for the notification. A tag
 * identifies one listener: adding with a tag already present replaces the earlier listener, and
 * removal needs that same tag.
 */
package com.tellario.moboff.events;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage app-wide events.
 *
 */
public class Events {

    /**
     * Stored context, used only to reach the main looper.
     */
    private static Context context;
    /**
     * Plain HashMaps: a listener must not add or remove listeners of the same kind from inside its
     * callback, since that map is being iterated at that moment.
     */
    private static final Map<String, LanguagesListListener> languagesListListeners = new HashMap<>();
    private static final Map<String, LanguageListener> languageListeners = new HashMap<>();
    private static final Map<String, CategoriesListener> categoriesListeners = new HashMap<>();

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Listeners run in HashMap iteration order, which is not fixed, so no listener may rely on
     * running before another.
     */
    public static void notifyLanguageChanged() {
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for (LanguageListener listener : languageListeners.values()) {
                    listener.languageChanged();
                }
            }
        });
    }

    public static void addLanguageListener(String tag, LanguageListener listener) {
        languageListeners.put(tag, listener);
    }

    public static void removeLanguageListener(String tag) {
        languageListeners.remove(tag);
    }

    public static void notifyCategoriesChanged() {
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for (CategoriesListener listener : categoriesListeners.values()) {
                    listener.categoriesChanged();
                }
            }
        });
    }

    public static void addCategoriesListener(String tag, CategoriesListener listener) {
        categoriesListeners.put(tag, listener);
    }

    /**
     * Removes from the same map that addCategoriesListener fills.
     */
    public static void removeCategoriesListListener(String tag) {
        categoriesListeners.remove(tag);
    }

    public static void notifyLanguagesChanged() {
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for (LanguagesListListener listener : languagesListListeners.values()) {
                    listener.languagesListChanged();
                }
            }
        });
    }

    public static void addLanguagesListListener(String tag, LanguagesListListener listener) {
        languagesListListeners.put(tag, listener);
    }

    public static void removeLanguagesListListener(String tag) {
        languagesListListeners.remove(tag);
    }

    /**
     * Listener used for changing language event.
     *
     */
    public interface LanguageListener {

        /**
         * Method executed upon language changing event.
         */
        void languageChanged();

    }

    /**
     * Listener used for application categories management.
     *
     */
    public interface CategoriesListener {

        /**
         * Method executed upon categories changing event.
         */
        void categoriesChanged();

    }

    /**
     * Listener used for managing language lists.
     *
     */
    public interface LanguagesListListener {

        /**
         * Method executed upon languages list changing event.
         */
        void languagesListChanged();

    }

}
