/*
 * Collects language listeners and passes each language change on to all of them.
 */
package com.jalvera.game.client.ui.dialogs;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LanguageChangeListenerRegistrar implements LanguageChangeListener {

    /**
     * A HashSet, so a listener already in the set is not added twice, and notification order is
     * not defined.
     */
    private final Set<LanguageChangeListener> languageChangeListeners = new HashSet<>();

    @Inject
    public LanguageChangeListenerRegistrar() {
    }

    public void register(final LanguageChangeListener languageChangeListener) {
        languageChangeListeners.add(languageChangeListener);
    }

    @Override
    public void notifyLanguageChanged(String language) {
        for (LanguageChangeListener x : languageChangeListeners) {
            x.notifyLanguageChanged(language);
        }
    }
}
