/*
 * Plays libGDX particle effects on the map in two ways. Reusable effects (cut, rock smash, and
 * pools of up to five grass and cave effects) are single objects that are moved and restarted each
 * time they are triggered. One-off effects are copies of a loaded template appended to a shared
 * queue, which disposeAll empties. drawParticles must run every frame: it switches to additive
 * blending, updates and draws the queued effects and then the reusable ones, and finally restores
 * normal alpha blending.
 */
package com.jalvera.game.client.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.ParticleEffectLoader;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.Queue;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.MainGameAssetLoader;
import com.jalvera.game.client.injector.ClientModule;

import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ParticleManager {
    private static final String PARTICLE_PATH = "assets/particles/%s.p";
    /**
     * These are resolved during class initialisation, so the client injector must be ready before
     * this class is first used.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final ParticleEffectLoader.ParticleEffectParameter PARTICLE_EFFECT_PARAMETER = MainGameAssetLoader.createParticleParameters();

    /**
     * Each entry is one effect restarted in place, so triggering it again while it still plays
     * moves it and cuts the earlier run short.
     */
    private final OrderedMap<SingleDrawParticleType, SingleDrawParticle> singleDrawParticleMap = new OrderedMap<SingleDrawParticleType, SingleDrawParticle>();
    private final Queue<ParticleEffect> particleQueue;
    /**
     * These pools are filled lazily by the first five calls and reused in turn after that;
     * grassPointer and cavePointer pick the next slot and stay within 0..4.
     */
    private final Array<SingleDrawParticle> grass;
    private final Array<SingleDrawParticle> caveGrass;
    private int grassPointer = 0;
    private int cavePointer = 0;

    ParticleManager(final Queue<ParticleEffect> particleQueue) {
        this.particleQueue = particleQueue;
        this.grass = new Array<>();
        this.caveGrass = new Array<>();
        singleDrawParticleMap.put(SingleDrawParticleType.ROCK_SMASH, new SingleDrawParticle(new ParticleEffect(ASSET_LOADER.get(
                String.format(PARTICLE_PATH, "rock_smash"), ParticleEffect.class))));
        singleDrawParticleMap.put(SingleDrawParticleType.CUT, new SingleDrawParticle(new ParticleEffect(ASSET_LOADER.get(
                String.format(PARTICLE_PATH, "cut"), ParticleEffect.class))));
    }

    /**
     * Indoor positions use the cave pool and outdoor positions use the grass pool; both pools
     * shift x by 11.
     */
    void drawGrassParticle(final int x, final int y, final boolean isIndoor) {
        if (isIndoor) {
            drawCaveParticle(x, y);
        } else {
            drawGrassParticle(x, y);
        }
    }

    private void drawGrassParticle(final int x, final int y) {
        // Once five effects exist, the pointer cycles through them: the sixth call reuses slot 0
        // and moves the pointer to 1, and after slot 4 the pointer becomes 5 and wraps to 0.
        if (grass.size == 5) {
            final SingleDrawParticle particle = grass.get(grassPointer);
            draw(x + 11, y, particle);
            grassPointer += 1;
            grassPointer = grassPointer > 4 ? 0 : grassPointer;
        } else {
            // While the pool is still filling, every call builds a fresh effect from the loaded
            // template, and the pointer stays at 0.
            final SingleDrawParticle particle = new SingleDrawParticle(
                    new ParticleEffect(ASSET_LOADER.get(String.format(PARTICLE_PATH, "grass"), ParticleEffect.class)));
            grass.add(particle);
            draw(x + 11, y, particle);
        }
    }

    void drawCaveParticle(final int x, final int y) {
        if (caveGrass.size == 5) {
            final SingleDrawParticle particle = caveGrass.get(cavePointer);
            draw(x + 11, y, particle);
            cavePointer += 1;
            cavePointer = cavePointer > 4 ? 0 : cavePointer;
        } else {
            final SingleDrawParticle particle = new SingleDrawParticle(
                    new ParticleEffect(ASSET_LOADER.get(String.format(PARTICLE_PATH, "cave"), ParticleEffect.class)));
            caveGrass.add(particle);
            draw(x + 11, y, particle);
        }
    }

    public void drawCutParticle(final Vector2 position) {
        // Float coordinates are truncated to int and then offset by 16 on both axes, as for rock
        // smash.
        draw((int) position.x+16, (int) position.y+16, SingleDrawParticleType.CUT);
    }

    public void drawRockSmashParticle(final Vector2 position) {
        draw((int) position.x + 16, (int) position.y + 16, SingleDrawParticleType.ROCK_SMASH);
    }

    private void draw(final int x, final int y, final SingleDrawParticleType particleType) {
        final SingleDrawParticle particle = singleDrawParticleMap.get(particleType);
        draw(x, y, particle);
    }

    private void draw(final int x, final int y, final SingleDrawParticle particle) {
        particle.shouldDraw = true;
        particle.setPosition(x, y);
        particle.start();
        // Clearing each emitter's elapsed duration lets the restarted effect run its full length
        // from this call.
        for (final ParticleEmitter emitter : particle.getEmitters()) {
            emitter.durationTimer = 0;
        }
    }

    public void createWarpParticle(final int x, final int y) {
        loadParticleEffect(ASSET_LOADER.get(String.format(PARTICLE_PATH, "explosion"), ParticleEffect.class), x, y);
    }

    /**
     * If the name as given fails to load, the name is retried lowercased with the English locale.
     * If that also fails, the error is logged and a client-side exception report is sent over TCP
     * with the platform name and the stack trace of the first failure.
     */
    void loadParticleSafe(final float x, final float y, final String particleName) {
        try {
            loadParticleEffect(ASSET_LOADER.loadAsset(String.format(PARTICLE_PATH, particleName), ParticleEffect.class,
                    PARTICLE_EFFECT_PARAMETER), x, y);
        } catch (final Exception e) {
            try {
                loadParticleEffect(ASSET_LOADER.loadAsset(String.format(PARTICLE_PATH, particleName.toLowerCase(Locale.ENGLISH)),
                        ParticleEffect.class, PARTICLE_EFFECT_PARAMETER), x, y);
            } catch (final Exception e1) {
                Gdx.app.log("Error", "Could not load particle.");
                ClientModule.getNetworkService().sendTcp(
                        NetworkProtocol.NetworkMessage.newBuilder().setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                                .setClientSideExceptionMessage(NetworkProtocol.NetworkMessage.ClientSideExceptionMessage.newBuilder()
                                        .setPlatform(ClientModule.getDeviceDataProvider().getPlatform().name())
                                        .setMessage(ExceptionUtils.getStackTrace(e)).build())
                                .build());
            }
        }
    }

    private void loadParticleEffect(final ParticleEffect template, final float x, final float y) {
        // The template is copied so that each queued instance has its own position and run state.
        // Blend clean-up is switched off because drawParticles sets and restores the blend
        // function once for all effects.
        final ParticleEffect particleEffect = new ParticleEffect(template);
        particleEffect.setEmittersCleanUpBlendFunction(false);

        particleEffect.setPosition(x, y);
        particleEffect.start();

        particleQueue.addLast(particleEffect);
    }

    void drawParticles(final Batch batch, final float delta) {
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (final ParticleEffect particleEffect : particleQueue) {
            // Resetting the timer every frame keeps queued emitters from reaching the end of their
            // duration, so they keep emitting until the queue is cleared.
            for (final ParticleEmitter emitter : particleEffect.getEmitters()) {
                emitter.durationTimer = 0;
            }
            particleEffect.update(delta);
            particleEffect.draw(batch);
        }
        for (final ObjectMap.Entry<SingleDrawParticleType, SingleDrawParticle> particle : singleDrawParticleMap) {
            drawIfNotComplete(batch, delta, particle.value);
        }
        for (final SingleDrawParticle particle : grass) {
            drawIfNotComplete(batch, delta, particle);
        }
        for (final SingleDrawParticle particle : caveGrass) {
            drawIfNotComplete(batch, delta, particle);
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); //Reset
    }

    /**
     * An effect that was never triggered still has shouldDraw false and is skipped. A completed
     * effect has its flag cleared, so it stays hidden until draw arms it again.
     */
    private void drawIfNotComplete(final Batch batch, final float delta, final SingleDrawParticle particle) {
        if (!particle.isComplete()) {
            if (particle.shouldDraw) {
                particle.update(delta);
                particle.draw(batch);
            }
        } else {
            particle.shouldDraw = false;
        }
    }


    /**
     * Only the queued one-off effects are disposed and removed; the reusable effects and pools are
     * kept.
     */
    void disposeAll() {
        for (final ParticleEffect particleEffect : particleQueue) {
            particleEffect.dispose();
        }
        particleQueue.clear();
    }

    private enum SingleDrawParticleType {
        GRASS, ROCK_SMASH, CUT
    }

    private static class SingleDrawParticle {
        private final ParticleEffect particleEffect;
        private boolean shouldDraw;

        private SingleDrawParticle(final ParticleEffect particleEffect) {
            this.particleEffect = particleEffect;
            this.particleEffect.setEmittersCleanUpBlendFunction(false);
        }

        public void setPosition(final int x, final int y) {
            this.particleEffect.setPosition(x, y);
        }

        public void start() {
            this.particleEffect.start();
        }

        public Array<ParticleEmitter> getEmitters() {
            return particleEffect.getEmitters();
        }

        public boolean isComplete() {
            return particleEffect.isComplete();
        }

        public void update(final float delta) {
            particleEffect.update(delta);
        }

        public void draw(final Batch batch) {
            particleEffect.draw(batch);
        }
    }
}
