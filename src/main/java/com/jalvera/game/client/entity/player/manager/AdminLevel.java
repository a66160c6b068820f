/*
 * Lists staff, supporter and role ranks, each paired with a short display label. The label can
 * differ from the constant's name, for example "C.M." or "Sen. Mapper".
 */
package com.jalvera.game.client.entity.player.manager;

public enum AdminLevel {
	ALPHA_TESTER("Alpha Tester"), COMMUNITY_MANAGER("C.M."), USER("User"), DONATOR("Donator"), CHAT_MODERATOR("Chat Mod"), MAPPER("Mapper"), MODERATOR(
		"Moderator"), ADMIN("Admin"), DEVELOPER("Developer"), NPC("NPC"), GM("G.M."), LEVEL_DESIGNER("L.D."), SCRIPTER("Scripter"), Helper("Helper"), SENIOR_MAPPER("Sen. Mapper"), ARTIST("Artist"), GUIDER_MASTER("Guide"), SPAWN_MANAGER("Spawn Manager"), DEV_TEAM("Dev. Team"), BENEFACTOR("Benefactor"), PATRON("Patron"), TYCOON("Tycoon"), PVE_SPECIALIST("PvE Specialist"), NONE("None"), CONTENT_CREATOR("Content Creator");

	/**
	 * Label text only; equality checks should use the constant itself.
	 */
	public final String value;

	AdminLevel(final String val) {
		this.value = val;
	}
}
