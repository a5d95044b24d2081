package olive.des.olive.model;

/**
 * One error of an API call: the server's ErrorCode and ErrorMessage, or a transport error code.
 */
public class ErrorInfo {
    private String code,message;

    public ErrorInfo(){
        this.code = "";
        this.message = "";
    }

    public void setCode(String code){
        this.code = code;
    }
    public void setMessage(String message){
        this.message = message;
    }

    public String getCode(){
        return this.code;
    }
    public String getMessage(){
        return this.message;
    }
}
