package com.zenlevio.dawnofcivilization;

/**
 * Contract for a social extension covering login, leaderboards, friends, pictures and events. It
 * adds these calls to the lifecycle callbacks inherited from the extension base.
 */
public interface ISocial extends IExtensionBase {

    public void Init();
    public void Login();
    public void Logout();
    public void LoadPic(String imageURL);
    public void Show(int _wPos, String _text, int _time);
    public void Event(String _text);
    public void GetInfo(String _text);
    public void PostScore(String leaderboard, int score);
    public void LoadLeaderboard(String leaderboard, int leaderboardView, int scoreType, int width);
    public void LoadFriends();
}
