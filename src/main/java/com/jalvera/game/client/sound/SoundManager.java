/*
 * Plays and tracks the client's audio through libGDX. Clicks, hovers and screenshots use short
 * Sound objects, while effects, cries, battle, background, weather and ambient tracks use Music
 * players, either cached by asset path or grouped by SoundType. Each volume is a stored preference
 * times a mute multiplier of 0 or 1, and mute, unMute and changeVolume push new levels onto the
 * players already being tracked. Background and weather tracks are fetched through a downloader
 * whose callback posts playback to the main loop, while battle, effect and cry audio comes from
 * the shared asset loader. Starting battle music pauses the background tracks and stopping it
 * resumes them.
 */
package com.jalvera.game.client.sound;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.Weather;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.battle.BattleSoundPlayer;
import com.jalvera.game.client.ui.dialogs.settings.SoundSettingsValueProvider;
import com.jalvera.game.client.util.FileDownloadCallback;
import com.jalvera.game.client.util.StorageOrRemoteFileDownloader;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Marked as a singleton for injection, so one set of cached players and one volume state serve
 * every caller. The class also answers settings dialogs as a SoundSettingsValueProvider and battle
 * animations as a BattleSoundPlayer.
 */
@Singleton
public class SoundManager implements SoundSettingsValueProvider, BattleSoundPlayer {
    /**
     * Common prefix for the effect paths below; each one is built by concatenating a file name
     * onto it.
     */
    private static final String SFX_FOLDER = "assets/sound/sfx/";
    /**
     * Played by playShinyEncounterSound. Because it ends in .ogg, canPlayOnPlatform rejects it on
     * iOS.
     */
    public static final String ASSETS_MOVE_ANIMATIONS_SHINY_OGG = "assets/move_animations/shiny.ogg";
    private static final String ITEM_RECEIVED = SFX_FOLDER + "item_rec.wav";
    private static final String SOUND_BACKGROUND_BASE = "assets/sound/background/";
    private static final String LEDGE_SOUND = SFX_FOLDER + "ledge_jump.wav";
    private static final String COIN_SOUND = SFX_FOLDER + "coins.wav";
    private static final String NPC_TRIGGER_SOUND = SFX_FOLDER + "npc_trigger.wav";
    private static final String NORMAL_GRASS_SOUND = SFX_FOLDER + "grass_footstep.wav";
    private static final String FAST_GRASS_SOUND = SFX_FOLDER + "grass_run.wav";
    private static final String OPEN_DOOR_SOUND = SFX_FOLDER + "open_door.wav";
    private static final String TOAST_SOUND = SFX_FOLDER + "toast_notification.wav";
    private static final String DIALOG_MOVE_SOUND = SFX_FOLDER + "dialog_move_sound.wav";
    private static final String COUNTDOWN_SOUND = SFX_FOLDER + "countdown.wav";
    private static final String CHEST_OPENED_SOUND = SFX_FOLDER + "chest_opened.wav";
    private static final String ITEM_POPOUT_SOUND = SFX_FOLDER + "item_popout_from_loot.wav";
    private static final String FISHING_GAME_SUCCESS = SFX_FOLDER + "fishing_game_success.wav";
    private static final String FISHING_GAME_FAIL = SFX_FOLDER + "fishing_game_fail.wav";
    private static final String PICKAXE_SOUND = SFX_FOLDER + "pickaxe.wav";
    private static final String ORE_LOOT_SUCCESS_SOUND = SFX_FOLDER + "ore_loot_success.wav";
    private static final String ORE_LOOT_FAILURE_SOUND = SFX_FOLDER + "ore_loot_failure.wav";
    private static final String ROCK_SMASH_SOUND = SFX_FOLDER + "rock_smash.wav";
    private static final String STRENGTH_READY_SOUND = SFX_FOLDER + "strength_ready.wav";
    private static final String CUT_SOUND = SFX_FOLDER + "cut.wav";
    private static final String STRENGTH_SOUND = SFX_FOLDER + "strength.wav";
    private static final String POKEMON_BUTTON_DROPPED_SOUND = SFX_FOLDER + "pokemon_button_dropped.wav";
    private static final String POKEMON_BUTTON_SWAPPED_SOUND = SFX_FOLDER + "pokemon_swapped_success.wav";
    /**
     * Resolved once, when the class is initialised, so the injector must already be set up before
     * the first SoundManager is created.
     */
    private static final AssetLoader LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * These three Sound objects are created while the instance is constructed, so Gdx.audio and
     * Gdx.files must be available by then. Each play call passes its own volume.
     */
    private final Sound clickSound = Gdx.audio.newSound(Gdx.files.internal(SFX_FOLDER + "click.wav"));
    private final Sound hoverSound = Gdx.audio.newSound(Gdx.files.internal(SFX_FOLDER + "hover.mp3"));
    private final Sound ssSound = Gdx.audio.newSound(Gdx.files.internal(SFX_FOLDER + "ss.mp3"));
    private final Random random = new Random();
    /**
     * Streaming players grouped by type, which changeVolume, pauseBackgroundMusic and the stop
     * methods iterate over. Within this class, only BACKGROUND and WEATHER lists are ever filled,
     * and each list is created lazily the first time a track of that type starts.
     */
    private final Map<SoundType, Array<Music>> playedMusic = new EnumMap<>(SoundType.class);
    /**
     * Keyed by the bare ambient file name. Each value keeps the intensity it was created with,
     * because changeVolume scales by that intensity.
     */
    private final OrderedMap<String, AmbientMusic> ambientMusic = new OrderedMap<>(4);
    private final OrderedMap<String, Music> pokemonCryMusic = new OrderedMap<>(16);
    /**
     * Keyed by full asset path. play and playShinyEncounterSound share this map, and
     * stopAllBattleSFXMusic stops every entry when a battle ends.
     */
    private final OrderedMap<String, Music> battleMoveSfx = new OrderedMap<>(16);
    /**
     * Filled lazily by playSFX, one player per effect path, and reused on every later call for
     * that path.
     */
    private final OrderedMap<String, Music> sfxMusic = new OrderedMap<>(16);
    private final StorageOrRemoteFileDownloader storageOrRemoteFileDownloader = ClientModule.getFileDownloader();
    /**
     * The track that playRandomBattleMusic last chose. It is stopped before a new one replaces it,
     * and changeVolume updates it for BATTLE.
     */
    private Music currentBattleMusic;
    /**
     * The name most recently requested, read by the download callback so that a late download of
     * an older request does not start playing.
     */
    private String backgroundSoundName;
    /**
     * Read from the stored Sfx preference at construction. changeVolume later sets it to a level
     * already multiplied by muteMultiplier, and getSfxVolume multiplies by muteMultiplier again;
     * because the multiplier is only 0 or 1, the second multiplication never changes the result.
     */
    private float sfxVolume;
    /**
     * Either 0 (muted) or 1, multiplied into every volume this class computes.
     */
    private float muteMultiplier;

    @Inject
    public SoundManager() {
        final Preferences prefs = getPreferences();
        sfxVolume = prefs.getFloat("Sfx", 1F);
        // For example, a stored Mute of true gives a multiplier of 0, so every later volume
        // evaluates to 0 until unMute is called.
        muteMultiplier = prefs.getBoolean("Mute", false) ? 0.0F : 1.0F;
    }

    public void playHoennDisasterSound() {
        // Do nothing
    }

    public void stopHoennDisasterSound() {
        // Do nothing
    }

    /**
     * Passing true makes a repeated swing restart the effect from the beginning instead of being
     * ignored.
     */
    public void playPickAxeSound() {
        playSFX(PICKAXE_SOUND, true);
    }

    public void playOreLootSuccessSound() {
        playSFX(ORE_LOOT_SUCCESS_SOUND, true);
    }

    public void playOreLootFailureSound() {
        playSFX(ORE_LOOT_FAILURE_SOUND, true);
    }

    /**
     * Every volume and toggle preference is read from this one named store. Several methods below
     * open the same name directly instead of calling this.
     */
    private Preferences getPreferences() {
        return Gdx.app.getPreferences("PokemonBlazeOnline");
    }

    public boolean isMuted() {
        // An exact float comparison works here because the field is only ever assigned the
        // literals 0 and 1.
        return muteMultiplier == 0.0F;
    }

    public void playRandomBattleMusic() {
        // When battle music is disabled, the background track is never paused, which matches
        // stopBattleMusic returning early under the same flag.
        if (Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("DisableBattleMusic", false)) {
            return;
        }

        if (currentBattleMusic != null) {
            currentBattleMusic.stop();
        }

        // nextInt(8) returns 0 to 7, so the file index runs from 1 to 8; a draw of 3, for example,
        // picks battle4.mp3.
        currentBattleMusic = LOADER.get("assets/sound/battle/battle" + (random.nextInt(8) + 1) + ".mp3", Music.class);
        currentBattleMusic.setVolume(getVolume(SoundType.BATTLE));
        currentBattleMusic.play();
        // The background tracks are paused only after the battle track has started.
        pauseBackgroundMusic();
    }

    public void stopBattleMusic() {
        // The same flag as in playRandomBattleMusic, so with battle music disabled, this returns
        // before stopping move effects or resuming background tracks.
        if (Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("DisableBattleMusic", false)) {
            return;
        }

        if (currentBattleMusic != null) {
            currentBattleMusic.stop();
        }

        // Move effects are stopped before the background resumes, so no leftover attack sound
        // overlaps the map music.
        stopAllBattleSFXMusic();
        resumeBackgroundMusic();
    }

    public void playLedgeSound() {
        playSFX(LEDGE_SOUND, false);
    }

    public void playCoinSound() {
        playSFX(COIN_SOUND, false);
    }

    public void playNpcTriggeredSound() {
        playSFX(NPC_TRIGGER_SOUND, false);
    }

    /**
     * The fast and normal footsteps are separate players, and neither restarts while it is already
     * playing.
     */
    public void playGrassSound(boolean playFastSound) {
        if (playFastSound) {
            playSFX(FAST_GRASS_SOUND, false);
        } else {
            playSFX(NORMAL_GRASS_SOUND, false);
        }
    }

    public void playDoorOpenMusic() {
        playSFX(OPEN_DOOR_SOUND, false);
    }

    public void playDoorCloseMusic() {
        playSFX(OPEN_DOOR_SOUND, false);
    }

    public void playToastNotificationSound() {
        playSFX(TOAST_SOUND, true);
    }

    public void playDialogMoveSound() {
        playSFX(DIALOG_MOVE_SOUND, true);
    }

    public void playItemReceivedSound() {
        playSFX(ITEM_RECEIVED, true);
    }

    public void playCountdownSound() {
        playSFX(COUNTDOWN_SOUND, true);
    }

    public void playChestOpenedSound() {
        playSFX(CHEST_OPENED_SOUND, true);
    }

    public void playItemPopoutSound() {
        playSFX(ITEM_POPOUT_SOUND, true);
    }

    public void playFishingGameSuccessSound() {
        playSFX(FISHING_GAME_SUCCESS, true);
    }

    public void playFishingGameFailSound() {
        playSFX(FISHING_GAME_FAIL, true);
    }

    public void playBikeLedgeSound() {
    }

    public void playBikeLedgeOnFootSound() {
    }

    public void playBikeLedgeCollisionSound() {
    }

    public void playEvolutionSuccess() {
    }

    public void playEvolutionStopped() {
    }

    public void stopEvolutionProcessMusic() {
    }

    public void playEvolutionMusic() {
    }

    public void playPokemonButtonDragSound() {
    }

    public void playRockSmashSound() {
        playSFX(ROCK_SMASH_SOUND, false);
    }

    public void playWaterfallAvailableSound() {
    }

    public void playRockClimbAvailableSound() {
    }

    public void playCutSound() {
        playSFX(CUT_SOUND, false);
    }

    public void playStrengthAvailableSound() {
        playSFX(STRENGTH_READY_SOUND, false);
    }

    public void playStrengthSound() {
        playSFX(STRENGTH_SOUND, true);
    }

    public void playPokemonButtonHitOtherPokemonSound() {
        playSFX(POKEMON_BUTTON_SWAPPED_SOUND, true);
    }

    public void playPokemonButtonDroppedSound() {
        playSFX(POKEMON_BUTTON_DROPPED_SOUND, true);
    }

    @Override
    public void play(String soundNameWithPathInAssetsDirectory) {
        // All three gates must pass. A muted client or a missing file loads nothing, and on iOS an
        // .ogg request is silently skipped.
        if (!isMuted() && UIUtils.isInternalFilePresent(soundNameWithPathInAssetsDirectory) && canPlayOnPlatform(soundNameWithPathInAssetsDirectory)) {
            if (!battleMoveSfx.containsKey(soundNameWithPathInAssetsDirectory)) {
                // Loaded at most once per path; later calls reuse the cached player.
                battleMoveSfx.put(soundNameWithPathInAssetsDirectory, LOADER.loadAsset(soundNameWithPathInAssetsDirectory, Music.class));
            }

            final Music moveSound = battleMoveSfx.get(soundNameWithPathInAssetsDirectory);
            moveSound.setVolume(getSfxVolume());
            // Stopping first makes a repeated move sound restart from the beginning.
            moveSound.stop();
            moveSound.play();
        }
    }

    public void playShinyEncounterSound(final Runnable soundToPlayAfter) {
        // Same gates as play. If any one of them fails, the runnable is never run, so the caller's
        // follow-up depends on the shiny sound actually playing.
        if (!isMuted() && UIUtils.isInternalFilePresent(ASSETS_MOVE_ANIMATIONS_SHINY_OGG) && canPlayOnPlatform(ASSETS_MOVE_ANIMATIONS_SHINY_OGG)) {
            if (!battleMoveSfx.containsKey(ASSETS_MOVE_ANIMATIONS_SHINY_OGG)) {
                battleMoveSfx.put(ASSETS_MOVE_ANIMATIONS_SHINY_OGG, LOADER.loadAsset(ASSETS_MOVE_ANIMATIONS_SHINY_OGG, Music.class));
            }

            final Music moveSound = battleMoveSfx.get(ASSETS_MOVE_ANIMATIONS_SHINY_OGG);
            moveSound.setVolume(getSfxVolume());
            moveSound.stop();
            moveSound.play();
            // The listener is attached after play starts and replaces any listener previously set
            // on this cached player. The runnable runs only once the sound reaches its end.
            moveSound.setOnCompletionListener(new Music.OnCompletionListener() {
                @Override
                public void onCompletion(Music music) {
                    soundToPlayAfter.run();
                }

            });
        }
    }

    public void stopAllBattleSFXMusic() {
        // The loop is skipped entirely while muted.
        if (!isMuted()) {
            for (final ObjectMap.Entry<String, Music> moveSfx : battleMoveSfx) {
                moveSfx.value.stop();
            }
        }
    }

    // iOS cannot play .ogg files
    private boolean canPlayOnPlatform(String soundNameWithPathInAssetsDirectory) {
        if (Gdx.app.getType() == Application.ApplicationType.iOS) {
            return !soundNameWithPathInAssetsDirectory.endsWith(".ogg");
        }

        return true;
    }

    /**
     * The volume is applied only when a player is first created. Later changes reach cached
     * players through changeVolume, which iterates over sfxMusic.
     */
    private void playSFX(final String fileName, boolean stopIfPlayingAndPlayAgain) {
        final Music sound;
        if (sfxMusic.containsKey(fileName)) {
            sound = sfxMusic.get(fileName);
        } else {
            sound = LOADER.loadAsset(fileName, Music.class);
            sound.setVolume(getSfxVolume());
            sfxMusic.put(fileName, sound);
        }

        // With restart set, the sound is cut and replayed. Without it, a call made while the sound
        // is still playing does nothing, so rapid footsteps do not stack or stutter.
        if (stopIfPlayingAndPlayAgain) {
            sound.stop();
            sound.play();
        } else {
            if (!sound.isPlaying()) {
                sound.play();
            }
        }
    }

    public void mute(final SoundSettingsValueProvider soundSettingsValueProvider) {
        // The multiplier must change before reloadVolumes, because changeVolume reads it when
        // scaling each level.
        muteMultiplier = 0.0F;
        reloadVolumes(soundSettingsValueProvider);
    }

    public void unMute(final SoundSettingsValueProvider soundSettingsValueProvider) {
        muteMultiplier = 1.0F;
        reloadVolumes(soundSettingsValueProvider);
    }

    private void reloadVolumes(final SoundSettingsValueProvider soundSettingsValueProvider) {
        // Each of the five types is re-read from the provider and rescaled. If the provider is
        // this instance, getVolume already includes the multiplier, and applying the 0 or 1
        // multiplier a second time changes nothing.
        changeVolume(SoundType.SFX, soundSettingsValueProvider.getVolume(SoundType.SFX));
        changeVolume(SoundType.BACKGROUND, soundSettingsValueProvider.getVolume(SoundType.BACKGROUND));
        changeVolume(SoundType.WEATHER, soundSettingsValueProvider.getVolume(SoundType.WEATHER));
        changeVolume(SoundType.BATTLE, soundSettingsValueProvider.getVolume(SoundType.BATTLE));
        changeVolume(SoundType.AMBIENT, soundSettingsValueProvider.getVolume(SoundType.AMBIENT));
    }

    public void playPokemonCry(final String showdownPokemonFileName, boolean battle, boolean our) {
        // The per-side cry preferences are checked only in battle; cries outside battle always
        // pass this step.
        if (battle) {
            if (our) {
                if (getPreferences().getBoolean("DisableOurCries", false)) {
                    return;
                }
            } else {
                if (getPreferences().getBoolean("DisableOppCries", false)) {
                    return;
                }
            }
        }

        // For example, the name "abc" becomes assets/sound/pokemoncries/abc.mp3. If that file is
        // absent from the internal assets, the call does nothing.
        final String fileName = "assets/sound/pokemoncries/" + showdownPokemonFileName + ".mp3";
        if (UIUtils.isInternalFilePresent(fileName)) {
            if (!pokemonCryMusic.containsKey(fileName)) {
                pokemonCryMusic.put(fileName, LOADER.loadAsset(fileName, Music.class));
            }

            final Music pokemonCry = pokemonCryMusic.get(fileName);
            pokemonCry.setVolume(getSfxVolume());
            pokemonCry.play();
        }
    }

    public void playLevelUpSound() {
        // The level is read from preferences through getVolume, not from the sfxVolume field.
        // Unlike playHealSound, the player is not stopped before play.
        final float volume = getVolume(SoundType.SFX);
        final Music music = LOADER.get("assets/sound/sfx/others/levelup.mp3", Music.class);
        music.setVolume(volume);
        music.play();
    }

    public void playHealSound() {
        final float volume = getVolume(SoundType.SFX);
        final Music music = LOADER.get("assets/sound/sfx/others/heal.mp3", Music.class);
        // Stopping first restarts the heal sound if it is already running.
        music.stop();
        music.setVolume(volume);
        music.play();
    }

    public void playBackgroundMusicWithoutRemote(final String soundName) {
        // The name is recorded even if the fallback track ends up playing instead.
        backgroundSoundName = soundName;
        try {
            playFromAssets(soundName);
        } catch (final Exception e) {
            try {
                // This fallback runs only when the requested track throws while loading from the
                // internal assets.
                playFromAssets("pokecenter.mp3");
            } catch (final Exception e2) {
                Gdx.app.log("INFO", "Could not play any background sound.");
            }
        }
    }

    private void playFromAssets(final String soundName) {
        // The file goes through the shared loader, but the player that is actually played and
        // tracked is a separate Music opened directly from the internal file.
        LOADER.loadAsset(SOUND_BACKGROUND_BASE + soundName, Music.class);
        final Music music = Gdx.audio.newMusic(Gdx.files.internal(SOUND_BACKGROUND_BASE +
                soundName));
        if (!playedMusic.containsKey(SoundType.BACKGROUND)) {
            playedMusic.put(SoundType.BACKGROUND, new Array<Music>());
        }
        playedMusic.get(SoundType.BACKGROUND).add(music);

        // Read after the player has been added to the BACKGROUND list, so a later changeVolume
        // also reaches it.
        final float volume = getVolume(SoundType.BACKGROUND);
        playMusic(music, volume);
    }

    public void playBackgroundMusic(final String soundName) {
        backgroundSoundName = soundName;
        // The catch covers only exceptions thrown while the download request is being started. A
        // failure delivered later to the callback's error method does not reach it, so the
        // fallback is not tried in that case.
        try {
            loadBackgroundMusic(soundName);
        } catch (final Exception e) {
            try {
                loadBackgroundMusic("pokecenter.mp3");
            } catch (final Exception e2) {
                Gdx.app.log("INFO", "Could not play any background sound.");
            }
        }
    }

    private void loadBackgroundMusic(final String soundName) {
        // Lowercasing with Locale.ENGLISH keeps the path independent of the device locale, whose
        // casing rules can map letters differently.
        storageOrRemoteFileDownloader.downloadFileFromHttp(SOUND_BACKGROUND_BASE + soundName.toLowerCase(Locale.ENGLISH), "Sound", new FileDownloadCallback() {
            @Override
            public void success(final FileHandle fileHandle) {
                // The file handle is handed to the application's main loop with postRunnable, so
                // the player is created and started there.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Only play if the requested background music hasn't changed meanwhile
                        if (backgroundSoundName.equalsIgnoreCase(soundName)) {
                            loadSoundSafe(fileHandle);
                        }
                    }

                });
            }

            @Override
            public void error(final Throwable t) {
            }

        });
    }

    /**
     * Each successful weather download adds another looping player to the WEATHER list;
     * stopWeatherMusic is what clears them.
     */
    private void loadWeatherSafe(final FileHandle fileHandle) {
        try {
            final float volume = getVolume(SoundType.WEATHER);
            final Music music = Gdx.audio.newMusic(fileHandle);
            if (!playedMusic.containsKey(SoundType.WEATHER)) {
                playedMusic.put(SoundType.WEATHER, new Array<Music>());
            }
            playedMusic.get(SoundType.WEATHER).add(music);
            playMusic(music, volume);
        } catch (final Exception e) {
            sendError(e);
        }
    }

    /**
     * If creating or starting the player throws, the downloaded copy is removed from disk and the
     * stack trace is reported to the server.
     */
    private void loadSoundSafe(final FileHandle fileHandle) {
        try {
            final Music music = Gdx.audio.newMusic(fileHandle);
            if (!playedMusic.containsKey(SoundType.BACKGROUND)) {
                playedMusic.put(SoundType.BACKGROUND, new Array<Music>());
            }
            playedMusic.get(SoundType.BACKGROUND).add(music);
            final float volume = getVolume(SoundType.BACKGROUND);
            playMusic(music, volume);
        } catch (final Exception e) {
            deleteSafeIfFileBroken(fileHandle);
            sendError(e);
        }
    }

    private static void deleteSafeIfFileBroken(FileHandle fileHandle) {
        // Only External and Local files are writable in libGDX. Internal and Classpath handles are
        // left alone, as is a file that no longer exists.
        if ((fileHandle.type() == Files.FileType.External || fileHandle.type() == com.badlogic.gdx.Files.FileType.Local)
                && fileHandle.exists()) {
            try {
                fileHandle.delete();
            } catch (final Exception e) {
                sendError(e);
            }
        }
    }

    /**
     * Every track is stopped before any is disposed. Clearing the list afterwards keeps later
     * volume changes, pauses and resumes from touching disposed players.
     */
    public void stopBackgroundMusic() {
        if (playedMusic.containsKey(SoundType.BACKGROUND)) {
            for (Music music : playedMusic.get(SoundType.BACKGROUND)) {
                music.stop();
            }
            for (Music music : playedMusic.get(SoundType.BACKGROUND)) {
                music.dispose();
            }
            playedMusic.get(SoundType.BACKGROUND).clear();
        }
    }

    public void playAmbientMusic(final String fileName, final float intensity) {
        if (!ambientMusic.containsKey(fileName)) {
            // The intensity is stored only when the player is first created. A later call with a
            // different intensity sets the current volume, but changeVolume keeps scaling by the
            // stored value.
            final AmbientMusic music = new AmbientMusic(LOADER.loadAsset("assets/sound/ambient/" + fileName, Music.class), intensity);
            ambientMusic.put(fileName, music);
        }

        final AmbientMusic music = ambientMusic.get(fileName);
        if (!music.underlying.isPlaying()) {
            // For example, an ambient preference of 0.2 with intensity 0.5 plays at 0.1. An
            // already-running track just has its volume adjusted and is not restarted.
            playMusic(music.underlying, getVolume(SoundType.AMBIENT) * intensity);
        } else {
            music.underlying.setVolume(getVolume(SoundType.AMBIENT) * intensity);
        }
    }

    public void stopAmbientMusic() {
        // Pausing keeps the players cached, so a later playAmbientMusic call resumes them from
        // where they were.
        for (AmbientMusic value : ambientMusic.values()) {
            if (value.underlying.isPlaying()) {
                value.underlying.pause();
            }
        }
    }

    public void clearAmbientMusic() {
        // Unlike stopAmbientMusic, this stops and disposes every player and empties the map, so
        // the next request loads the file again.
        for (AmbientMusic value : ambientMusic.values()) {
            value.underlying.stop();
            value.underlying.dispose();
        }
        ambientMusic.clear();
    }

    public void clearMapMusicAndCryCache() {
        // Emptying the list means later volume changes, pauses, resumes and stops no longer reach
        // those background players. Cry players are disposed and removed, so each cry loads again
        // the next time it is requested.
        if (playedMusic.containsKey(SoundType.BACKGROUND)) {
            playedMusic.get(SoundType.BACKGROUND).clear();
        }
        for (Music value : pokemonCryMusic.values()) {
            value.dispose();
        }
        pokemonCryMusic.clear();
    }

    public void stopWeatherMusic() {
        if (playedMusic.containsKey(SoundType.WEATHER)) {
            for (Music music : playedMusic.get(SoundType.WEATHER)) {
                music.stop();
            }
            for (Music music : playedMusic.get(SoundType.WEATHER)) {
                music.dispose();
            }
            playedMusic.get(SoundType.WEATHER).clear();
        }
    }

    public void changeVolume(final SoundType type, final float volume) {
        // For example, a volume of 0.5 becomes 0.5 while unmuted and 0 while muted. Ambient
        // players further multiply by their intensity: 0.5 with intensity 0.4 gives 0.2.
        final float scaledVolume = volume * muteMultiplier;
        if (playedMusic.containsKey(type)) {
            for (Music x : playedMusic.get(type)) {
                x.setVolume(scaledVolume);
            }
        }

        if (type == SoundType.AMBIENT) {
            for (AmbientMusic value : ambientMusic.values()) {
                value.underlying.setVolume(scaledVolume * value.intensity);
            }
        }

        if (type == SoundType.SFX) {
            // Stores the already-scaled level, so effects created later by playSFX also start at
            // this level.
            sfxVolume = scaledVolume;
            for (Music music : sfxMusic.values()) {
                music.setVolume(sfxVolume);
            }
        }

        if (type == SoundType.BATTLE && currentBattleMusic != null) {
            currentBattleMusic.setVolume(scaledVolume);
        }
    }

    public void setWeatherSoundEffect(final Weather weather) {
        // Returns when no weather is set or the weather has no music name, so nothing is
        // downloaded in either case.
        if (weather == Weather.NONE || StringUtils.isBlank(weather.getMusicName())) {
            return;
        }

        // Unlike background music, the music name is passed as the whole path without a base
        // folder. There is no check against a newer request, so every successful download starts
        // playing.
        storageOrRemoteFileDownloader.downloadFileFromHttp(weather.getMusicName().toLowerCase(Locale.ENGLISH), "Sound", new FileDownloadCallback() {
            @Override
            public void success(final FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loadWeatherSafe(fileHandle);
                    }

                });
            }

            @Override
            public void error(final Throwable t) {
            }

        });
    }

    /**
     * Every background, weather and ambient track started through here loops until it is stopped
     * or paused.
     */
    private void playMusic(final Music music, final float volume) {
        music.setVolume(volume);
        music.setLooping(true);
        music.play();
    }

    public String getBackgroundSoundName() {
        return backgroundSoundName;
    }

    public void playClickSound() {
        // Sound.play takes the level per call, so clicks always follow the current effect volume
        // and mute state.
        clickSound.play(getSfxVolume());
    }

    public void playScreenshotSound() {
        ssSound.play(getSfxVolume());
    }

    public void playHoverSound() {
        hoverSound.play(getSfxVolume());
    }

    /**
     * Does nothing until some background track has been stored and the BACKGROUND list exists.
     * playRandomBattleMusic calls this after the battle
     * track has already started.
     */
    private void pauseBackgroundMusic() {
        if (!playedMusic.containsKey(SoundType.BACKGROUND)) {
            return;
        }
        for (Music music : playedMusic.get(SoundType.BACKGROUND)) {
            music.pause();
        }
    }

    /**
     * Like pauseBackgroundMusic, does nothing until the list exists. play()
     * restarts every stored track, including ones that were stopped rather than paused.
     */
    private void resumeBackgroundMusic() {
        if (!playedMusic.containsKey(SoundType.BACKGROUND)) {
            return;
        }
        for (Music music : playedMusic.get(SoundType.BACKGROUND)) {
            music.play();
        }
    }

    public void dispose() {
        // Releases the typed lists, ambient players, cries, move effects and the three Sound
        // objects.
        for (final Map.Entry<SoundType, Array<Music>> soundTypeArrayEntry : playedMusic.entrySet()) {
            for (final Music music : soundTypeArrayEntry.getValue()) {
                music.dispose();
            }
        }
        for (ObjectMap.Entry<String, AmbientMusic> stringMusicEntry : ambientMusic) {
            stringMusicEntry.value.underlying.dispose();
        }

        for (ObjectMap.Entry<String, Music> entry : pokemonCryMusic.entries()) {
            entry.value.dispose();
        }

        for (ObjectMap.Entry<String, Music> entry : battleMoveSfx.entries()) {
            entry.value.dispose();
        }

        clickSound.dispose();
        hoverSound.dispose();
        ssSound.dispose();
        for (Music value : battleMoveSfx.values()) {
            value.dispose();
        }
    }

    @Override
    public float getVolume(SoundType soundType) {
        // Values are read fresh from preferences on every call and then scaled by the mute
        // multiplier.
        final Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        switch (soundType) {
            case AMBIENT:
                // For example, with nothing stored and the client unmuted, this returns 0.2;
                // muted, it returns 0.
                return preferences.getFloat("Ambient", 0.2F) * muteMultiplier;
            case BACKGROUND:
                return preferences.getFloat("Music", 0.2F) * muteMultiplier;
            case WEATHER:
                return preferences.getFloat("Weather", 0.2F) * muteMultiplier;
            case BATTLE:
                return preferences.getFloat("Battle", 0.2F) * muteMultiplier;
            case SFX:
                return preferences.getFloat("Sfx", 1F) * muteMultiplier;
            default:
                // Each of the five current constants has a case, so this is reached only if
                // SoundType gains a new constant.
                throw new IllegalStateException(soundType.name() + " is not supported.");
        }
    }

    private float getSfxVolume() {
        // Used for effects, cries and UI clicks, so all of them go silent when the multiplier is
        // 0.
        return sfxVolume * muteMultiplier;
    }

    private static void sendError(final Exception e) {
        // Reports the full stack trace and platform name to the server as a ClientSideException
        // message over TCP.
        ClientModule.getNetworkService().sendTcp(NetworkProtocol.NetworkMessage.newBuilder()
                .setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(NetworkProtocol.NetworkMessage.ClientSideExceptionMessage.newBuilder()
                        .setPlatform(ClientModule.getDeviceDataProvider().getPlatform().name())
                        .setMessage("Issue while opening sound. Error [" + ExceptionUtils.getStackTrace(e) + "]")
                        .build())
                .build());
    }

    /**
     * Groups players for volume control. Each constant has its own preference key in getVolume and
     * its own branch in changeVolume.
     */
    public enum SoundType {
        WEATHER, BACKGROUND, SFX, AMBIENT, BATTLE
    }

    /**
     * Pairs an ambient player with the intensity fixed when it was created, so volume changes can
     * rescale it by that intensity.
     */
    private static class AmbientMusic {
        private final Music underlying;
        private final float intensity;

        private AmbientMusic(final Music underlying, final float intensity) {
            this.underlying = underlying;
            this.intensity = intensity;
        }

    }

}
