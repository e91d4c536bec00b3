/*
 * Retrofit description of the game server's HTTP API, where each method maps to one endpoint.
 * MatchApi builds the implementation against its base URL and Gson converter. Each call returns a
 * cold RxJava Observable that sends its request only when subscribed; it can be wrapped with
 * MatchApi.applySchedulers and observed with a MatchObserver.
 */
package com.brivanix.game.network;

import com.brivanix.game.data.ContactBean;
import com.brivanix.game.data.GameBean;
import com.brivanix.game.data.GameTimeParam;
import com.brivanix.game.data.MatchBean;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.PointsInfo;
import com.brivanix.game.data.RankInfo;
import com.brivanix.game.data.RespInfo;
import com.brivanix.game.data.TokenInfo;
import com.brivanix.game.data.chat.FriendInfo;
import com.brivanix.game.data.chat.IMTokenInfo;
import com.brivanix.game.data.user.LoginInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {
    /**
     * An absolute URL here overrides the Retrofit base URL, so this request goes to a separate
     * host, and its raw ResponseBody is returned unparsed.
     */
    @GET("https://api.bootserver.example/v4/user/boot?")
    Observable<ResponseBody> getBootInfo(@Query("ol") int lastVersion);

    @POST("/v1/game/users")
    Observable<UserInfo> login(@Body LoginInfo loginInfo);

    /**
     * Pages by page number and pageSize, whereas getRank below pages by offset and limit.
     */
    @GET("/v1/game/show")
    Observable<GameBean> getGames(@Query("page") int page, @Query("pageSize") int pageSize, @Query("type") int type);

    @GET("/v1/game/rank?")
    Observable<RankInfo> getRank(@Query("offset") int offset, @Query("limit") int limit, @Query("gi") int gameId);

    @POST("/v1/game/play")
    Observable<PointsInfo> reportPlayTime(@Body GameTimeParam timeParam);

    @POST("/v1/game/users/match")
    Observable<MatchInfo> requestMatch(@Body MatchBean matchBean);

    @POST("/v1/game/users/match/cancel")
    Observable<Void> cancelMatch(@Body MatchBean matchBean);

    @GET("/v1/game/users/match/history")
    Observable<RespInfo<List<UserProfile>>> getMatchHistory();

    @GET("/v1/game/users/find")
    Observable<RespInfo<UserProfile>> findUsers(@Query("gd") int gender);

    @PUT("/v1/game/users/friends")
    Observable<FriendInfo> addFriend(@Body FriendInfo friendInfo);

    @HTTP(method = "DELETE", path = "/v1/game/users/friends", hasBody = true)
    Observable<Void> deleteFriend(@Body FriendInfo friendInfo);

    @GET("/v1/game/users/friends")
    Observable<ContactBean> getFriends();

    @POST("/v1/game/users/friends/memo")
    Observable<FriendInfo> updateFriendMemo(@Body FriendInfo friendInfo);

    @PUT("/v1/game/users/profile")
    Observable<Void> updateProfile(@Body UserProfile profile);

    @GET
    Observable<TokenInfo> getToken(@Url String tokenApi);

    @GET("/v1/game/im/key")
    Observable<IMTokenInfo> getImKey();

    @GET("/v1/game/users/profile")
    Observable<UserProfile> getProfile(@Query("uid") String uid);

}
