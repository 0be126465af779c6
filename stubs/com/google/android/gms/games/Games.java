// Plain stand-in for the Google Play Games API: submitted scores and unlocked achievements are kept
// here, and the leaderboard and achievement intents carry what was kept.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	/** The stand-in keeps no Games sign-in of its own: the client's account is the player. */
	public static void signOut(GoogleApiClient client)
	{
	}

	public static final class LeaderboardsApi
	{
		private final HashMap<String, Long> scores = new HashMap<String, Long>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			// Keeps the latest score, even a lower one, unlike Play Games, which keeps the
			// player's best score for the leaderboard's order.
			scores.put(leaderboardId, score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtra("scores", new HashMap<String, Long>(scores));
		}
	}

	public static final class AchievementsApi
	{
		private final ArrayList<String> unlocked = new ArrayList<String>();

		public void unlock(GoogleApiClient client, String achievementId)
		{
			if (!unlocked.contains(achievementId))
				unlocked.add(achievementId);
		}

		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked));
		}
	}
}
