/*
 * Holds an NPC's lines and a skip flag, and gives each dialog a fresh typing listener. It can also
 * return a copy with $key placeholders filled from network speech parameters.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.utils.Array;
import com.jalvera.common.network.message.NetworkProtocol;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Holds the speech data
 */
public class Speech {

    private final Array<String> speeches;
    private final boolean canSkip;

    public Speech(Array<String> speeches, boolean canSkip) {
        this.speeches = speeches;
        this.canSkip = canSkip;
    }

    Array<String> getSpeeches() {
        return speeches;
    }

    PBOTypingListener getTypingListener() {
        // The package-level overload uses the no-op event listener, for callers that don't react
        // to speech events.
        return getTypingListener(NOOPSpeechEventListener.INSTANCE);
    }

    public int size() {
        return this.speeches.size;
    }

    public PBOTypingListener getTypingListener(SpeechEventListener speechEventListener) {
        // A new listener is made on each call, so typing state is never shared between dialogs.
        return new DefaultTypingListener(speechEventListener);
    }

    public Speech parameterize(final List<NetworkProtocol.NetworkMessage.SpeechParameters> parametersList) {
        Array<String> toReturn = new Array<>();
        for (String speech : speeches) {
            String speechToAdd = speech;
            for (NetworkProtocol.NetworkMessage.SpeechParameters speechParameters : parametersList) {
                // Parameters are applied in list order, so a value holding another $key can be
                // replaced by a later parameter. quoteReplacement keeps any $ or \ in the value
                // literal: key "name" with value "A$h" turns "Hi $name" into "Hi A$h".
                speechToAdd = speechToAdd.replaceAll("\\$" + speechParameters.getKey(),
                        Matcher.quoteReplacement(speechParameters.getValue()));
            }
            toReturn.add(speechToAdd);
        }
        // The result is a new Speech that keeps canSkip; this instance's lines are left unchanged.
        return new Speech(toReturn, canSkip);
    }

}
