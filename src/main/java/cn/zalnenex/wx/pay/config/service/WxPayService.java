/*
 * Wraps the WeChat Pay Native payment SDK for four operations. prepay, queryOrderByOutTradeNo and
 * closeOrder build SDK requests from the injected merchant settings plus caller data and return
 * the SDK result unchanged. callback runs a fixed chain: check the signature headers against the
 * raw body, parse the body, decrypt its resource with the API v3 key into a Transaction, pass that
 * to the caller's function, and turn each outcome into an HTTP response. Both injected fields must
 * be set before any public method runs.
 */
package cn.zalnenex.wx.pay.config.service;

import cn.zalnenex.log4j2.annotation.SkipLogAspect;
import cn.zalnenex.tool.utils.JsonUtil;
import cn.zalnenex.tool.utils.RequestUtil;
import cn.zalnenex.wx.pay.config.entity.WxPayCallback;
import cn.zalnenex.wx.pay.config.entity.WxPayPrePayEntity;
import cn.zalnenex.wx.pay.config.properties.WxPayProperties;
import cn.zalnenex.wx.pay.config.utils.WxPayUtil;

import com.google.gson.Gson;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.CloseOrderRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * <p>
 * 用于处理Native支付（扫码支付）、支付回调、关闭订单和查询订单的服务类。
 * </p>
 *
 */
public class WxPayService {
    private static final Logger log = LoggerFactory.getLogger(WxPayService.class);

    /**
     * Used by prepay, the order query and order close; it is never used during callback handling.
     */
    @Resource
    public NativePayService nativePayService;

    /**
     * Supplies the appid, merchant id, notify URL, certificate path and API v3 key; none of these
     * come from callers.
     */
    @Resource
    private WxPayProperties wxPayProperties;

    /**
     * Merchant-level fields come from the properties and order-level fields from the entity. The
     * entity must carry an order amount, because its total and currency are read with no null
     * check.
     */
    public PrepayResponse prepay(WxPayPrePayEntity wxPayPrePayEntity) {
        PrepayRequest request = new PrepayRequest();
        request.setAppid(wxPayProperties.getAppid());
        request.setMchid(wxPayProperties.getMerchantId());
        request.setNotifyUrl(wxPayProperties.getNotifyUrl());
        request.setDescription(wxPayPrePayEntity.getDescription());
        request.setOutTradeNo(wxPayPrePayEntity.getOutTradeNo());
        request.setTimeExpire(wxPayPrePayEntity.getTimeExpire());
        request.setAttach(wxPayPrePayEntity.getAttach());
        request.setGoodsTag(wxPayPrePayEntity.getGoodsTag());
        request.setSupportFapiao(wxPayPrePayEntity.getSupportFapiao());
        Amount amount = new Amount();
        WxPayPrePayEntity.OrderAmount orderAmount = wxPayPrePayEntity.getOrderAmount();
        amount.setTotal(orderAmount.getTotal());
        amount.setCurrency(orderAmount.getCurrency());
        request.setAmount(amount);
        request.setDetail(wxPayPrePayEntity.getDetail());
        request.setSettleInfo(wxPayPrePayEntity.getSettleInfo());
        request.setSceneInfo(wxPayPrePayEntity.getSceneInfo());
        return nativePayService.prepay(request);
    }

    /**
     * 微信支付回调
     *
     * @param request 回调请求
     * @param function 用户自定义的业务逻辑
     * @return 处理结果
     */
    @SkipLogAspect
    public ResponseEntity<String> callback(HttpServletRequest request, Function<Transaction, Boolean> function) {
        // Only the GeneralSecurityException thrown by decrypt is turned into a response here;
        // runtime errors from parsing or from the caller's function propagate.
        try {
            // 验证签名
            WxPayCallback wxPayCallback = verifyASignature(request, wxPayProperties.getCertFilePath());

            // 签名验证失败
            if (Objects.isNull(wxPayCallback)) {
                // 返回错误响应
                return new ResponseEntity<>(
                        "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}",
                        HttpStatus.BAD_REQUEST
                );
            }

            // 解密处理
            Transaction transaction = decrypt(wxPayCallback.getResource());
            // A callback with no resource decrypts to null, so in that case the function below
            // receives null.
            log.info("解密后的交易数据: {}", JsonUtil.toPrettyJson(transaction));

            // 调用用户自定义的业务逻辑
            Boolean apply = function.apply(transaction);

            // 不成功
            if (!apply) {
                // A false result yields a 500 response, while success further down returns 204
                // with no body.
                log.error("微信支付回调业务处理失败！");
                // 返回错误响应
                return new ResponseEntity<>(
                        "{\"code\":\"FAIL\",\"message\":\"业务处理失败\"}",
                        HttpStatus.INTERNAL_SERVER_ERROR
                );
            }

            // 返回成功响应
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        } catch (GeneralSecurityException e) {
            log.error("解密失败", e);
            // 返回错误响应
            return new ResponseEntity<>(
                    "{\"code\":\"FAIL\",\"message\":\"解密失败\"}",
                    HttpStatus.INTERNAL_SERVER_ERROR
            );
        }
    }

    /**
     * Returns null when a header is missing or the signature does not match, which callback maps
     * to 400. The body is parsed only after it has been verified.
     */
    private WxPayCallback verifyASignature(HttpServletRequest request, String certFilePath) {
        // 从请求头中获取签名、时间戳、随机字符串
        Map<String, String> headers = RequestUtil.getHeaders(request,
                new String[]{"Wechatpay-Signature",
                        "Wechatpay-Timestamp",
                        "Wechatpay-Nonce"});
        String signature = headers.get("Wechatpay-Signature");
        String timestamp = headers.get("Wechatpay-Timestamp");
        String nonce = headers.get("Wechatpay-Nonce");

        // 确保所有必要的头信息都已提供
        if (signature == null || timestamp == null || nonce == null) {
            log.error("缺少请求头参数，签名验证失败");
            return null;
        }

        // 拼接待验签名字符串（时间戳 + 随机数 + 请求体）
        String body = RequestUtil.getBody(request);
        // Each part is followed by a newline; for example, timestamp 123, nonce abc and body {}
        // give "123\nabc\n{}\n".
        String message = timestamp + "\n" + nonce + "\n" + body + "\n";
        log.info("验签名串: \n{}", message);

        // 验证签名
        boolean isValid = WxPayUtil.verifySignature(signature, message, certFilePath);
        // The check is made against the certificate at certFilePath, using the same body string
        // that is parsed further down.
        if (!isValid) {
            log.error("签名验证失败");
            return null;
        }

        log.info("签名验证成功");

        // 签名验证成功后解析回调数据
        Gson gson = new Gson();
        // The JSON parse runs only on a body whose signature has already been accepted.
        WxPayCallback wxPayCallback = gson.fromJson(body, WxPayCallback.class);
        log.info("WxPayCallback: {}", JsonUtil.toPrettyJson(wxPayCallback));

        return wxPayCallback;
    }

    /**
     * A new WxPayUtil is built on every call from the UTF-8 bytes of the API v3 key. Associated
     * data is optional, but the nonce must be present or getBytes fails.
     */
    private Transaction decrypt(WxPayCallback.Resource resource) throws GeneralSecurityException{
        Gson gson = new Gson();
        Transaction transaction = null;
        // 处理解密逻辑
        if (resource != null) {
            // 获取附加数据、随机数和密文
            byte[] associatedData = resource.getAssociatedData() != null ?
                    resource.getAssociatedData().getBytes(StandardCharsets.UTF_8) :
                    null;
            byte[] nonceBytes = resource.getNonce().getBytes(StandardCharsets.UTF_8);
            String ciphertext = resource.getCiphertext();

            // 使用WxPayUtil进行解密
            WxPayUtil wxPayUtil = new WxPayUtil(wxPayProperties.getApiV3Key().getBytes(StandardCharsets.UTF_8));
            // The associated data and nonce are passed as bytes and the ciphertext as the string
            // from the callback. The result is JSON text in the Transaction shape.
            String decryptedData = wxPayUtil.decryptToString(associatedData, nonceBytes, ciphertext);

            // 将解密后的JSON数据转换为Transaction对象
            transaction = gson.fromJson(decryptedData, Transaction.class);
        } else {
            log.warn("未找到加密资源");
        }
        // Stays null when the callback had no resource.
        return transaction;
    }

    /**
     * 查询订单
     * <p>
     * 该方法用于根据商户订单号查询订单的详细信息。
     * </p>
     *
     * @param outTradeNo 商户订单号，用于指定查询的订单。
     * @return 订单信息
     */
    public Transaction queryOrderByOutTradeNo(String outTradeNo) {
        // 创建查询订单请求对象
        QueryOrderByOutTradeNoRequest request = new QueryOrderByOutTradeNoRequest();

        // 设置商户订单号，用于查询指定的订单
        request.setOutTradeNo(outTradeNo);
        // The merchant id always comes from the properties; callers supply only the order number.
        request.setMchid(wxPayProperties.getMerchantId());

        // 调用微信支付SDK服务方法，查询订单信息
        // 返回一个订单对象，包含订单的详细信息
        return nativePayService.queryOrderByOutTradeNo(request);
    }

    /**
     * 关闭订单
     * <p>
     * 该方法用于关闭指定的订单。
     * </p>
     *
     * @param outTradeNo 商户订单号，用于指定要关闭的订单。
     */
    public void closeOrder(String outTradeNo) {
        // 创建关闭订单请求对象
        CloseOrderRequest request = new CloseOrderRequest();

        // 设置商户订单号，用于关闭指定的订单
        request.setOutTradeNo(outTradeNo);
        // Closing returns nothing, so failures can only surface as exceptions from the SDK call.
        request.setMchid(wxPayProperties.getMerchantId());

        // 调用微信支付SDK服务方法，关闭订单
        nativePayService.closeOrder(request);
    }
}
