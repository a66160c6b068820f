package com.jalvera.game.client.entity.player.manager;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.jalvera.common.network.message.NetworkProtocol;

public interface PartyLeaderPokemon {
	void queueMovement(NetworkProtocol.NetworkMessage.Direction direction);

	void move();

	void render(SpriteBatch batch);

	void dispose();

	void clearDirectionQueues();

	void setFacing(NetworkProtocol.NetworkMessage.Direction facing);

	void setPosition(Vector2 positionForPartyLeader);

	void jumpLedge();

	void setSpeed(int speed);

	void setOnMount(boolean mounted);

	/**
	 * Every method ignores its arguments and changes nothing, so render draws nothing and move
	 * never changes position.
	 */
	class NOOPPartyLeader implements PartyLeaderPokemon {

		@Override
		public void queueMovement(final NetworkProtocol.NetworkMessage.Direction direction) {
			/* NO OP */
		}

		@Override
		public void move() {
			/* NO OP */
		}

		@Override
		public void render(final SpriteBatch batch) {
			/* NO OP */
		}

		@Override
		public void dispose() {
			/* NO OP */
		}

		@Override
		public void clearDirectionQueues() {
			/* NO OP */
		}

		@Override
		public void setFacing(final NetworkProtocol.NetworkMessage.Direction facing) {
			/* NO OP */
		}

		@Override
		public void setPosition(final Vector2 positionForPartyLeader) {
			/* NO OP */
		}

		@Override
		public void jumpLedge() {
			/* NO OP */
		}

		@Override
		public void setSpeed(int speed) {}

		@Override
		public void setOnMount(boolean mounted) {}
	}
}
