/*
 * Holds one recommended game as five values set once by the constructor and only read through
 * getters. Nothing here changes them after construction or checks them, so null strings and any
 * playNum value pass through exactly as given.
 */
package app.common;

/**
 * 推荐游戏
 */
public class GameItem {
    private String subject;
    private int gameId;
    private String imageUrl;
    private String typeName;
    private int playNum;

    public GameItem(String subject, int gameId, String imageUrl, String typeName, int playNum) {
        this.subject = subject;
        this.gameId = gameId;
        this.imageUrl = imageUrl;
        this.typeName = typeName;
        this.playNum = playNum;
    }

    public String getSubject() {
        return subject;
    }

    public int getGameId() {
        return gameId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getPlayNum() {
        return playNum;
    }
}
