/*
 * Draws and moves the creature that follows the player, driven by directions received through
 * queueMovement. The caller is expected to call move once per frame. move drains one staged
 * direction at a time into per-frame steps, moves the shared position vector by the animation
 * speed and picks the animation frame. render then draws the current frame using per-direction
 * offsets. For alpha creatures it adds an outline shader, and shiny ones also get a particle
 * effect. Alpha creatures can also enter a rage mode: a 3-second hop with a pulsing outline
 * colour, followed by a 120-second cooldown.
 */
package com.jalvera.game.client.entity.player.manager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Queue;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.animation.DefaultPartyLeaderAnimation;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.PokemonIconShaderManager;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class DefaultPartyLeaderPokemon implements PartyLeaderPokemon {

	private static final int MOUNTED_X_OFFSET = 16;
	private static final int ZERO = 0;
	private static final float IDLE_ANIMATION_SPEED = .25f;
	private static final float RAGE_DURATION = 3.0f;
	private static final float JUMP_PEAK_TIME = 0.3f;
	private static final float MAX_JUMP_HEIGHT = 20f;
	private static final float RAGE_COOLDOWN_TIME = 120f; // 2 minutes

	/**
	 * Rows are indexed by Direction.ordinal() and hold {x, y} pixels subtracted from the render
	 * position. Each table needs a row for every facing that render can see.
	 */
	private static final int[][] LARGE_TEXTURE_OFFSETS = {
			{24, 16},
			{72, 16},
			{48, 32},
			{48, 16},
	};

	private static final int[][] NORMAL_TEXTURE_OFFSETS = {
			{16, 8},
			{16, 8},
			{16, 0},
			{16, 0},
	};

	/**
	 * Resolved once when the class loads, so the injector must already exist before the first
	 * instance is created.
	 */
	private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
	private float totalDistanceMoved = 0f;
	private float animationTimer = 0;
	private int currentAnimationFrame = 0;
	private boolean isInRageMode = false;
	private float rageTimer = 0f;
	private float rageCooldown = 0f;
	private float jumpOffset = 0f;
	private boolean isPlayerMounted = false;

	private final boolean alpha;
	private final int pokedexNumber;
	/**
	 * Holds single-frame steps, each consumed by one move call; tempQueue holds raw directions as
	 * they arrive, before they are expanded into steps.
	 */
	private final Queue<NetworkProtocol.NetworkMessage.Direction> movementQueue;
	private final Array<NetworkProtocol.NetworkMessage.Direction> tempQueue;
	private final DefaultPartyLeaderAnimation animation;
	/**
	 * This is the caller's own vector, so movement in move shifts whatever object was passed to
	 * the constructor.
	 */
	public final Vector2 position;
	private final Vector2 targetPosition;
	private final Vector2 renderPosition;
	private NetworkProtocol.NetworkMessage.Direction facing;
	private final Sprite sprite;
	private final int[][] offsetArray;
	private ParticleEffect shinyEffect;

	public DefaultPartyLeaderPokemon(
		int pokdexNumber, NetworkProtocol.NetworkMessage.Direction facing
		, Vector2 position, boolean shiny, int particleId, boolean alpha
	) {
		this.alpha = alpha;

		this.pokedexNumber = pokdexNumber;

		this.movementQueue = new Queue<>();
		this.tempQueue = new Array<>();

		this.animation = (DefaultPartyLeaderAnimation)AnimationFactory.forPartyLeader(
			pokdexNumber, shiny, facing
		);

		this.position = position;

		this.targetPosition = new Vector2(position);
		this.renderPosition = new Vector2(position);
		this.facing = facing;

		this.sprite = new Sprite(animation.getCurrentFrame());
		this.animation.setSpeed(2);
		sprite.setScale(0.75f);

		// The choice is fixed at construction, based on the animation returned by
		// AnimationFactory.
		this.offsetArray = this.animation.isLargeTexturePartyLeader() ? LARGE_TEXTURE_OFFSETS : NORMAL_TEXTURE_OFFSETS;

		this.sprite.setPosition(position.x, position.y);

		// Without an overworld sprite, or when not shiny, shinyEffect stays null and render skips
		// the particles.
		if (shiny && UIUtils.overWorldExists(pokdexNumber, true)) {
			this.shinyEffect = new ParticleEffect(ASSET_LOADER.get(
				"assets/particles/788_32.p"
				, ParticleEffect.class
			));
			this.shinyEffect.setPosition(position.x, position.y);
			this.shinyEffect.start();
		}
	}

	@Override
	public void queueMovement(NetworkProtocol.NetworkMessage.Direction direction) {
		// Only stages the direction; move decides when it becomes steps.
		tempQueue.add(direction);
	}

	@Override
	public void move() {
		float deltaTime = Gdx.graphics.getDeltaTime();
		this.animationTimer += deltaTime;
		
		// Handle rage mode animation
		if (isInRageMode) {
			rageTimer += deltaTime;
			
			// Jump animation for first 0.6 seconds (0.3 up, 0.3 down)
			if (rageTimer <= JUMP_PEAK_TIME * 2) {
				if (rageTimer <= JUMP_PEAK_TIME) {
					// Jump up
					float progress = rageTimer / JUMP_PEAK_TIME;
					// Example: at rageTimer 0.15, progress is 0.5, so the offset is sin(pi/4) *
					// 20, about 14.1 px.
					jumpOffset = (float) Math.sin(progress * Math.PI / 2) * MAX_JUMP_HEIGHT;
				} else {
					// Jump down
					float progress = (rageTimer - JUMP_PEAK_TIME) / JUMP_PEAK_TIME;
					jumpOffset = (float) Math.cos(progress * Math.PI / 2) * MAX_JUMP_HEIGHT;
				}
			} else {
				// After jump, add a slight bounce effect
				float bounceTime = (rageTimer - JUMP_PEAK_TIME * 2) * 4f; // Speed it up
				// Example: at rageTimer 1.0, bounceTime is 1.6 and the offset is about 5 px, the
				// bounce's ceiling.
				jumpOffset = Math.abs((float) Math.sin(bounceTime)) * 5f;
			}
			
			if (rageTimer >= RAGE_DURATION) {
				isInRageMode = false;
				rageTimer = 0f;
				jumpOffset = 0f;
				// The cooldown decrement below runs in this same frame, so the cooldown starts
				// slightly under 120.
				rageCooldown = RAGE_COOLDOWN_TIME; // Start cooldown after rage ends
			}
		}
		
		// Update rage cooldown
		if (rageCooldown > 0) {
			rageCooldown -= deltaTime;
			if (rageCooldown < 0) {
				rageCooldown = 0f;
			}
		}

		// A staged direction moves on only when at least two are staged, so the newest stays
		// behind until another arrives. The cap of 8 limits how far steps can pile up ahead.
		if (movementQueue.size < 8 && tempQueue.size > 1) {
			Direction dir = tempQueue.get(0);
			tempQueue.removeIndex(0);
			if (dir != null) {
				// A new direction becomes one turn-only step. A repeat becomes a full tile of
				// steps: at speed 2 that is 32/2 = 16 steps of 2 px, and at speed 3 it is 10
				// steps, or 30 px, because of integer division. A speed of zero makes the division
				// throw ArithmeticException.
				if (this.facing != dir) {
					movementQueue.addLast(dir);
				} else {
					for (int i = 0; i < 32 / getSpeed(); i++) {
						movementQueue.addLast(dir);
					}
				}
			}
		}

		// Movement
		if (movementQueue.size > 0) {
			Direction nextDir = movementQueue.removeFirst();

			// A step whose direction differs from the current facing only turns the sprite and
			// does not move it.
			if (this.facing == nextDir) {
				int moveAmount = getSpeed();
				switch(nextDir) {
					case DOWN:
						position.add(0, -moveAmount);
						break;
					case LEFT:
						position.add(-moveAmount, 0);
						break;
					case RIGHT:
						position.add(moveAmount, 0);
						break;
					case UP:
						position.add(0, moveAmount);
						break;
				}
				totalDistanceMoved += moveAmount;
				animationTimer = 0;
			}
			this.facing = nextDir;

			// The frame advances every 16 px walked: 48 px gives frame 3 and 64 px wraps to frame
			// 0.
			this.currentAnimationFrame = (int) (totalDistanceMoved / 16) % 4;
			animation.updateWithTiles(facing, currentAnimationFrame, true);
		} else {
			// When standing still, the frame still cycles every 0.25 s.
			if (animationTimer >= IDLE_ANIMATION_SPEED) {
				this.currentAnimationFrame = (this.currentAnimationFrame + 1) % 4;
				animationTimer = 0;
			}
			animation.animateOnStatic(this.facing, this.currentAnimationFrame);
		}

		// Both vectors snap to position every frame, so there is no smoothing between steps.
		renderPosition.set(position);
		targetPosition.set(position);
	}

	private boolean cannotProceed() {
		return tempQueue.size <= 1
				||
				(tempQueue.size == 2 && tempQueue.get(0) != tempQueue.get(1));
	}

	private int getSpeed() {
		return animation.getSpeed();
	}

	@Override
	public void render(final SpriteBatch batch) {
		sprite.setRegion(animation.getCurrentFrame());

		// A null facing, or one whose ordinal has no row, fails here.
		int[] offsets = offsetArray[this.facing.ordinal()];

		float xPosition = renderPosition.x - offsets[0];
		// When mounted, the sprite is pulled 16 px back toward the player's side horizontally; up
		// and down are left unchanged.
		if (this.isPlayerMounted) {
			switch(this.facing) {
				case LEFT ->
					xPosition += MOUNTED_X_OFFSET;
				case RIGHT ->
					xPosition -= MOUNTED_X_OFFSET;
			}
		}
		float yPosition = renderPosition.y - offsets[1] + jumpOffset;
		sprite.setPosition(xPosition, yPosition);

		if (this.alpha) {
			int width = this.animation.getCurrentFrame().getTexture().getWidth();
			int height = this.animation.getCurrentFrame().getTexture().getHeight();
			// The previous shader is restored after drawing so that later draws in the batch are
			// unaffected.
			ShaderProgram previous = batch.getShader();
			batch.setShader(PokemonIconShaderManager.getMANAGER().getOutlineShader());
			// Apply rage mode color if active
			Color outlineColor = Color.WHITE;
			if (isInRageMode) {
				outlineColor = calculateRageColor(rageTimer);
			}
			PokemonIconShaderManager.getMANAGER().applyUniforms(
				width, height, outlineColor, 1f
			);
			sprite.draw(batch);
			batch.setShader(previous);
		} else {
			sprite.draw(batch);
		}

		if (this.shinyEffect != null) {
			// The particles follow the hop but use unshifted render coordinates, with no texture
			// offsets applied.
			this.shinyEffect.setPosition(renderPosition.x, renderPosition.y + jumpOffset);
			this.shinyEffect.draw(batch, Gdx.graphics.getDeltaTime());
		}
	}

	@Override
	public void dispose() {
		this.animation.dispose();
	}

	@Override
	public void clearDirectionQueues() {
		this.tempQueue.clear();
		this.movementQueue.clear();
	}

	@Override
	public void setFacing(final Direction facing) {
		this.facing = facing;
	}

	@Override
	public void setPosition(final Vector2 positionForPartyLeader) {
		// Copies components into the existing vectors, so the caller's original position object
		// keeps being updated.
		this.position.set(positionForPartyLeader);
		this.targetPosition.set(positionForPartyLeader);
		this.renderPosition.set(positionForPartyLeader);
	}

	@Override
	public void jumpLedge() {
		
	}

	@Override
	public void setSpeed(int speed) {
		this.animation.setSpeed(speed);
	}

	/**
	 * Acts only on this client and plays the cry. activateRageModeWithNetwork first sends the
	 * activation message, then calls this. When on cooldown or not alpha, neither method sends or
	 * does anything.
	 */
	public void activateRageMode() {
		if (this.alpha && canActivateRage()) {
			this.isInRageMode = true;
			this.rageTimer = 0f;
			this.jumpOffset = 0f;
			ClientModule.getSoundManager().playPokemonCry(PokemonUIUtils.getShowdownId(pokedexNumber), false, true);
		}
	}
	public void activateRageModeWithNetwork(long playerDatabaseId) {
		if (this.alpha && canActivateRage()) {
			ClientModule.getNetworkService().sendTcp(
					ClientModule.getMessageFactory().getAlphaRageActivationMessage(playerDatabaseId)
			);
			this.activateRageMode();
		}
	}
	public boolean canActivateRage() {
		return this.alpha && rageCooldown <= 0 && !isInRageMode;
	}
	public float getRageCooldownRemaining() {
		return rageCooldown;
	}

	public boolean isAlpha() {
		return this.alpha;
	}

	/**
	 * Green and blue fall from 1 to 0 over the first 1.5 s, then rise back. Example: at 0.75 s the
	 * colour is (1, 0.5, 0.5), and at 3.0 s it is white again.
	 */
	private Color calculateRageColor(float timer) {
		float halfDuration = RAGE_DURATION / 2f;
		if (timer <= halfDuration) {
			float progress = timer / halfDuration;
			return new Color(1f, 1f - progress, 1f - progress, 1f);
		} else {
			float progress = (timer - halfDuration) / halfDuration;
			return new Color(1f, progress, progress, 1f);
		}
	}

	@Override
	public void setOnMount(boolean mounted) {
		this.isPlayerMounted = mounted;
	}
}
