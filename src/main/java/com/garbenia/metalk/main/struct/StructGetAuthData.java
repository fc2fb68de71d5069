package com.garbenia.metalk.main.struct;

//результат запроса авторизационных данных
public class StructGetAuthData {
    public StructAuthData data;
    public String errMess; // для передачи сообщения об ошибке, произошедшей при выполнении запроса

    /**
     * Both values are stored as given. Nothing ties errMess being set to data being null.
     */
    public StructGetAuthData(StructAuthData data, String errMess) {
        this.data = data;
        this.errMess = errMess;
    }
}
