/*
 * Wraps a JSON-over-HTTP learning service. Each operation builds a Jackson body and calls request,
 * which checks that the service is enabled, resolves the route and attaches the session as a
 * bearer token. request sends GET when there is no body and POST when there is one, caps the reply
 * at 1 MiB, and turns any non-200 status into a ServiceHttpException with a user-facing message.
 * chat and vision also stretch the caller's timeout to cover the hosted provider, and vision turns
 * local image files into base64 payloads.
 */
package cn.norlator.student;

import cn.norlator.core.ReliableStoragePolicy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

final class CommercialServiceClient {
    private final CommercialServiceConfig config;
    /**
     * Carries the HTTP status code alongside the message, so callers can branch on the code
     * instead of parsing text.
     */
    static final class ServiceHttpException extends IllegalStateException{
        private final int statusCode;
        ServiceHttpException(int statusCode,String message){super(message);this.statusCode=statusCode;}
        int statusCode(){return statusCode;}
    }

    /**
     * Redirects are never followed, so a request always goes to the configured route. The 8-second
     * connect timeout is separate from the per-request timeout given to request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final ObjectMapper json = new ObjectMapper();

    CommercialServiceClient(CommercialServiceConfig config) { this.config=config; }

    /**
     * A non-blank invitation switches the call from /login to /register and adds the stripped
     * code. Without one, the same body signs in.
     */
    JsonNode login(String email,char[] password,String invitation)throws Exception{
        ObjectNode body = json.createObjectNode().put("email", email).put("password", new String(password));
        boolean registering = invitation!=null&&!invitation.isBlank();
        if (registering) body.put("invite", invitation.strip());
        return request(registering?"/register":"/login",null,body,Duration.ofSeconds(30));
    }
    JsonNode resetPassword(String email,char[] resetCode,char[] password)throws Exception{
        ObjectNode body=json.createObjectNode().put("email",email).put("reset_code",new String(resetCode))
                .put("password",new String(password));
        return request("/password/reset",null,body,Duration.ofSeconds(30));
    }
    JsonNode account(char[] session)throws Exception{return request("/account",session,null,Duration.ofSeconds(15));}
    /**
     * Sends an empty JSON object rather than null, so request issues a POST instead of a GET.
     */
    void logout(char[] session)throws Exception{
        request("/logout",session,json.createObjectNode(),Duration.ofSeconds(15));
    }
    JsonNode feedback(char[] session,FeedbackDraft draft)throws Exception{
        return request("/feedback",session,json.valueToTree(draft),Duration.ofSeconds(20));
    }

    JsonNode featureVotes(char[] session)throws Exception{
        return request("/feature-votes",session,null,Duration.ofSeconds(20));
    }

    /**
     * Uses the same path as featureVotes, but the body turns the call into a POST. A null comment
     * is sent as an empty string.
     */
    JsonNode voteFeature(char[] session,String optionId,String comment)throws Exception{
        ObjectNode body=json.createObjectNode().put("option_id",optionId)
                .put("comment",comment==null?"":comment.strip());
        return request("/feature-votes",session,body,Duration.ofSeconds(20));
    }

    JsonNode chat(char[] session,ObjectNode body,Duration timeout)throws Exception{
        // The copy is changed and sent, so the caller's body keeps its original model. The timeout
        // is worked out from the copy's academic_purpose field.
        ObjectNode copy=body.deepCopy();
        String model=body.path("model").asText();
        // The requested model is mapped to a service role; the model name itself is not sent.
        copy.put("model","qwen-mt-flash".equals(model)?"translation":"reasoning");
        return request("/chat/completions",session,copy,chatTimeout(copy,timeout));
    }

    JsonNode vision(char[] session,String system,String prompt,
                    List<Path>imageFiles,Duration timeout)throws Exception{
        if(imageFiles==null||imageFiles.isEmpty()||imageFiles.size()>3)
            throw new IllegalArgumentException("每次请选择一至三张题目图片");
        ObjectNode body=json.createObjectNode().put("system",system).put("prompt",prompt);
        ArrayNode images=body.putArray("images");
        long total=0;
        List<byte[]> loaded=new ArrayList<>();
        try{
            for(Path file:imageFiles){
                // The path returned by the policy check, not the caller's path, is the one that is
                // checked and read.
                Path source=ReliableStoragePolicy.requireAllowed(file,"题目图片上传");
                if(!Files.isRegularFile(source)) throw new IllegalArgumentException("题目图片已移动或删除，请重新添加");
                long size=Files.size(source);
                // Each file must be 1 byte to 5 MiB, and the running total at most 12 MiB.
                // Example: three 4.5 MiB files pass the first two checks (9 MiB), but the third
                // would reach 13.5 MiB and is rejected before it is read.
                if(size<1||size>5L*1024*1024||total+size>12L*1024*1024)
                    throw new IllegalArgumentException("图片过大；请使用截图或压缩后重试");
                byte[] bytes=Files.readAllBytes(source);
                loaded.add(bytes);
                total+=bytes.length;
                String type=imageType(bytes);
                images.addObject().put("media_type",type)
                        .put("data",Base64.getEncoder().encodeToString(bytes));
            }
            // The finally block zero-fills every loaded image array once the request returns or
            // fails.
            return request("/vision/solve",session,body,hostedProviderTimeout(timeout));
        }
        finally{loaded.forEach(value->Arrays.fill(value,(byte)0));}
    }

    /**
     * Rejects null, zero or negative durations and adds 35 seconds of headroom. Example: 60 s
     * becomes 95 s.
     */
    static Duration hostedProviderTimeout(Duration requested){
        if(requested==null||requested.isNegative()||requested.isZero())
            throw new IllegalArgumentException("请求超时时间必须大于零");
        return requested.plusSeconds(35);
    }

    /**
     * Example: 60 s with purpose deep_analysis gives an ordinary 95 s, so 245 s is used. 300 s
     * gives 335 s, which is kept.
     */
    static Duration chatTimeout(ObjectNode body,Duration requested){
        Duration ordinary=hostedProviderTimeout(requested);
        String purpose=body==null?"":body.path("academic_purpose").asText("");
        if(!("deep_analysis".equals(purpose)||"lesson_summary".equals(purpose)))return ordinary;
        // Long-running purposes get at least 245 seconds.
        return ordinary.compareTo(Duration.ofSeconds(245))>=0
                ?ordinary:Duration.ofSeconds(245);
    }

    /**
     * Picks the media type from the file's leading signature bytes. Any other content fails here,
     * before anything is sent.
     */
    private static String imageType(byte[] bytes){
        if(bytes.length>=8&&bytes[0]==(byte)0x89&&bytes[1]=='P'&&bytes[2]=='N'&&bytes[3]=='G'
                &&bytes[4]=='\r'&&bytes[5]=='\n'&&bytes[6]==0x1a&&bytes[7]=='\n')return "image/png";
        if(bytes.length>=3&&bytes[0]==(byte)0xff&&bytes[1]==(byte)0xd8&&bytes[2]==(byte)0xff)return "image/jpeg";
        if(bytes.length>=12&&bytes[0]=='R'&&bytes[1]=='I'&&bytes[2]=='F'&&bytes[3]=='F'
                &&bytes[8]=='W'&&bytes[9]=='E'&&bytes[10]=='B'&&bytes[11]=='P')return "image/webp";
        throw new IllegalArgumentException("视觉讲解目前支持 PNG、JPG 和 WebP 图片");
    }

    /**
     * Every call gets a fresh X-Request-ID. config.requireEnabled runs first, so a disabled
     * service throws before any network work.
     */
    JsonNode request(String path,char[] session,JsonNode body,Duration timeout)throws Exception{
        config.requireEnabled();
        HttpRequest.Builder builder=HttpRequest.newBuilder(config.route(path)).timeout(timeout)
                .header("Accept","application/json").header("X-Request-ID",UUID.randomUUID().toString());
        if(session!=null)builder.header("Authorization","Bearer "+new String(session));
        if(body==null)builder.GET();
        else builder.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body), StandardCharsets.UTF_8));
        HttpResponse<InputStream> response;
        try{
            response=http.send(builder.build(),HttpResponse.BodyHandlers.ofInputStream());
        }catch(HttpTimeoutException failure){
            throw new IllegalStateException("学习服务响应超时，处理状态暂未确认；请不要立即重复提交。题目和本地资料都已保留。",failure);
        }catch(IOException failure){
            throw new IllegalStateException("与学习服务的连接中断，处理状态可能未确认；请不要立即重复提交。题目和本地资料都已保留，请检查网络后稍后查看。",failure);
        }
        try(InputStream input=response.body()){
            // Reading one byte past the 1 MiB limit lets an oversized body be detected without
            // reading all of it. The size check runs before the status check, so it applies to
            // error replies too.
            byte[] payload=input.readNBytes(1_048_577);
            if(payload.length>1_048_576)throw new IllegalStateException("返回内容过长，请缩短问题后重试。");
            if(response.statusCode()!=200) {
                // Only the JSON "message" field of an error body is used, and
                // only for selected status codes.
                String serviceMessage="";
                // An error body that is not JSON, or has no message, leaves the detail empty, so
                // the fixed text for that status is used.
                try{serviceMessage=json.readTree(payload).path("message").asText("").strip();}
                catch(IOException ignored){}
                final String detail=serviceMessage;
                // For 400, the service's detail is shown only for /register and /password/reset.
                // 401, 413, 429 and unlisted codes always use fixed text. The remaining codes
                // prefer a non-blank detail.
                String message=switch(response.statusCode()){
                    case 400->("/register".equals(path)||"/password/reset".equals(path))
                            &&!detail.isBlank()?detail:"内容格式不符合要求，请检查填写内容。";
                    case 401->"登录已失效或邮箱密码不正确，请在账号页重新登录。";
                    case 402->detail.isBlank()?"当前云端使用已达到保护上限；已有内容仍可查看和导出。":detail;
                    case 403->detail.isBlank()?"服务权限暂不可用，请检查服务有效期。":detail;
                    case 409->detail.isBlank()?"请求已受理或账号已存在，请刷新状态后再试。":detail;
                    case 413->"这次内容较长，请分段处理。";
                    case 429->"操作较频繁或已有任务正在处理，请稍后再试。";
                    case 500,502->detail.isBlank()?"服务暂时不可用，请稍后重试；已有内容仍然保留。":detail;
                    case 503->detail.isBlank()?"学习服务暂时不可用，请稍后重试；已有内容仍然保留。":detail;
                    case 504->detail.isBlank()?"学习服务处理超时，状态暂未确认；请不要立即重复提交。已有内容仍然保留。":detail;
                    default->"学习服务暂时不可用，请稍后重试；已有内容仍然保留。";
                };
                throw new ServiceHttpException(response.statusCode(),message);
            }
            // A 200 reply that is not valid JSON becomes an IllegalStateException, and the parse
            // error is not attached as its cause.
            try{return json.readTree(payload);}
            catch(IOException malformed){throw new IllegalStateException("学习服务返回异常，请稍后重试。");}
        }
    }
}
