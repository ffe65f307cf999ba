/*
 * Declares the server endpoints the app calls, split into an account, gateway and device-attribute
 * group that posts request bodies, and a catalogue, avatar and address group that mostly sends
 * query parameters. Retrofit turns each method into an HTTP request against the base URL set in
 * the Retrofit helper of this package, and that helper parses responses as XML. No request goes
 * out when a method is called; the returned Observable sends it only once something subscribes,
 * and the shared client subscribes on the io scheduler, so results arrive off the calling thread
 * unless the caller changes threads.
 */
package com.welrinor.medical.util.netutils;

import com.welrinor.medical.util.netutils.bean.AccessTokenXML;
import com.welrinor.medical.util.netutils.bean.AddDeviceDto;
import com.welrinor.medical.util.netutils.bean.AttributesListXML;
import com.welrinor.medical.util.netutils.bean.AvatarDto;
import com.welrinor.medical.util.netutils.bean.BindUserPhoneXML;
import com.welrinor.medical.util.netutils.bean.BindUserWxXML;
import com.welrinor.medical.util.netutils.bean.ChangeUserPhoneXML;
import com.welrinor.medical.util.netutils.bean.GetWayListXML;
import com.welrinor.medical.util.netutils.bean.ProductDetailDto;
import com.welrinor.medical.util.netutils.bean.ProductListDto;
import com.welrinor.medical.util.netutils.bean.RegisterXML;
import com.welrinor.medical.util.netutils.bean.RemoveDeviceXML;
import com.welrinor.medical.util.netutils.bean.UerInforXML;
import com.welrinor.medical.util.netutils.bean.UerLoginXML;
import com.welrinor.medical.util.netutils.bean.UnBindUserWxXML;
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML;
import com.welrinor.medical.util.netutils.bean.VirtualDeviceXML;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Paths are relative, so each one is appended to the configured base URL, which has to end with a
 * slash for that to work.
 */
public interface DataServce {


    /*  --------  keeplineapp端  ---------  */
    // 用户注册
    @POST("registerUserV2")
    Observable<RegisterXML> registerUserV2(@Body RequestBody body);
    // 获取验证码
    @POST("getVerificationCodeV2")
    Observable< VerificationCodeXML> getVerificationCodeV2(@Body RequestBody body);
    // 用户登录
    @POST("userLogin")
    Observable< UerLoginXML> userLogin(@Body RequestBody body);
    // 第三方登录
    @POST("wxUserLogin")
    Observable< UerLoginXML> userLoginByWx(@Body RequestBody body);
    // 密码找回
    @POST("recoverUserPasswordV2")
    Observable< VerificationCodeXML> recoverUserPasswordV2(@Body RequestBody body);
    // 修改密码
    @POST("updatePassword")
    Observable< RegisterXML> updatePassword(@Body RequestBody body);
    // 注销账号
    @POST("logout")
    Observable< UerLoginXML> logout(@Body RequestBody body);
    //  添加网关
    @POST("createVirtualDevice")
    Observable< VirtualDeviceXML> createVirtualDevice(@Body RequestBody body);
    // 获取网关列表
    @POST("getDeviceList")
    Observable< GetWayListXML> getDeviceList(@Body RequestBody body);
    // 解绑网关
    @POST("removeDeviceFromUser")
    Observable< RemoveDeviceXML> removeDeviceFromUser(@Body RequestBody body);
    // 设置多个设备属性
    @POST("setMultiDeviceAttributes")
    Observable< VerificationCodeXML> setMultiDeviceAttributes(@Body RequestBody body);
    // 获取设备属性值
    @POST("getDeviceAttributesWithValues")
    Observable< AttributesListXML> getDeviceAttributesWithValues(@Body RequestBody body);
    // 获取绑定用户信息
    @POST("getUserValueList")
    Observable< UerInforXML     > getUserValueList(@Body RequestBody body);
    // 获取微信用户token
    @POST("getWxUserAccessToken")
    Observable< AccessTokenXML> getWxUserAccessToken(@Body RequestBody body);
    // 绑定微信用户
    @POST("bindUserWx")
    Observable< BindUserWxXML> bindUserWx(@Body RequestBody body);
    // 解绑微信用户
    @POST("unBindUserWx")
    Observable< UnBindUserWxXML> unBindUserWx(@Body RequestBody body);
    // 验证码登录
    @POST("userLoginByVerificationCode")
    Observable< UerLoginXML> userLoginVerificationCode(@Body RequestBody body);
    // 修改用户
    @POST("setUserAttribute")
    Observable< VerificationCodeXML> setUserAttribute(@Body RequestBody body);
    // 绑定用户手机号码
    @POST("bindUserPhone")
    Observable< BindUserPhoneXML> bindUserPhone(@Body RequestBody body);
    // 修改用户手机号码
    @POST("changeUserPhone")
    Observable< ChangeUserPhoneXML> changeUserPhone(@Body RequestBody body);


    /*  S E S A M E  */
    @Multipart
    @POST("file/uploadAvatar")
    Observable<AvatarDto> uploadAvatar(@Part("token") RequestBody token,
                                       @Part MultipartBody.Part imgFile);

    // 配置管理商城浏览
    @GET("product/getAll")
    Observable< ProductListDto> getAllProduct(@Query("current") String current,
                                              @Query("limit") String limit,
                                              @Query("sort") String sort,
                                              @Query("isAsc") String isAsc,
                                              @Query("type") String type);

    // 获取个人管理列表
    @GET("user/product/getAll")
    Observable< ProductListDto> getUserAllProduct(@Query("token") String token,
                                                  @Query("current") String current,
                                                  @Query("limit") String limit,
                                                  @Query("type") String type);

    /**
     * Searches the user's own list: the token picks the user, current and limit page the results,
     * and keyword filters them.
     */
    @GET("user/product/search")
    Observable< ProductListDto> productUserSearch(@Query("token") String token,
                                                  @Query("current") String current,
                                                  @Query("limit") String limit,
                                                  @Query("type") String type,
                                                  @Query("keyword") String keyword);

    /**
     * Calls the same user/product/search path as productUserSearch but sends no token, and adds
     * the sort and isAsc parameters in its place.
     */
    @GET("user/product/search")
    Observable< ProductListDto> productSearch(@Query("current") String current,
                                              @Query("limit") String limit,
                                              @Query("type") String type,
                                              @Query("keyword") String keyword,
                                              @Query("sort") String sort,
                                              @Query("isAsc") String isAsc);
    /**
     * Store-wide search on product/search with the same parameters as productSearch, so the two
     * differ only in path.
     */
    @GET("product/search")
    Observable< ProductListDto> storeProductSearch(@Query("current") String current,
                                                   @Query("limit") String limit,
                                                   @Query("type") String type,
                                                   @Query("keyword") String keyword,
                                                   @Query("sort") String sort,
                                                   @Query("isAsc") String isAsc);

    /**
     * Although this is a POST, every value goes in the query string and no body is sent; id and
     * tid together name the product to add to the user's list.
     */
    @POST("user/product/add")
    Observable< AddDeviceDto> getUserAdd(@Query("token") String token,
                                         @Query("id") String id,
                                         @Query("tid") String tid);

    /**
     * The reply is parsed with the same ProductListDto type as the list calls, so it has to match
     * that XML shape.
     */
    @POST("user/product/delete")
    Observable< ProductListDto> getUserDelete(@Query("token") String token,
                                              @Query("id") String id);

    /**
     * Fetches one product's detail by id, with no token, so it works without a logged-in user.
     */
    @GET("product/getById")
    Observable< ProductDetailDto> getById(@Query("id") String id);

    // 地址
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("api/address/addOrUpdateAddress")
    Observable<AddressDto> addOrUpdateAddress(@Query("token") String token,
                                              @Body Address address);

}
