/*
 * Plain holder for one notification on/off preference, either for a whole category named by one of
 * the TYPE constants or, with gameId set, for one game. It keeps creation and last-change times in
 * epoch milliseconds.
 */
package com.garvetro.sm.models;

public class NotificationSettings {

    /**
     * Values expected in settingType; nothing here checks that a stored value is one of them.
     */
    public static final String TYPE_MAIN = "MAIN";
    public static final String TYPE_STARLINE = "STARLINE";
    public static final String TYPE_JACKPOT = "JACKPOT";
    public static final String TYPE_GAME = "GAME";
    public static final String TYPE_GAME_SPECIFIC = "GAME_SPECIFIC";

    private String settingId;

    private String settingType;

    private String gameId;
    private boolean isEnabled;
    private long createdAt;
    private long updatedAt;

    public NotificationSettings() {
    }

    /**
     * Category-wide setting: gameId stays null and both timestamps take the current clock.
     */
    public NotificationSettings(String settingType, boolean isEnabled) {
        this.settingType = settingType;
        this.isEnabled = isEnabled;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = System.currentTimeMillis();
    }

    public NotificationSettings(String gameId, String settingType, boolean isEnabled) {
        this.gameId = gameId;
        this.settingType = settingType;
        this.isEnabled = isEnabled;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = System.currentTimeMillis();
    }

    // Getters and Setters
    public String getSettingId() { return settingId; }
    public void setSettingId(String settingId) { this.settingId = settingId; }

    public String getSettingType() { return settingType; }
    public void setSettingType(String settingType) { this.settingType = settingType; }

    public String getGameId() { return gameId; }
    public void setGameId(String gameId) { this.gameId = gameId; }

    public boolean isEnabled() { return isEnabled; }
    /**
     * Only this setter refreshes updatedAt; the other setters store their value without touching
     * it, so changing the type or game keeps the old change time.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        this.updatedAt = System.currentTimeMillis();
    }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
