package com.melsarel.sofertaxiada;

/**
 * Parent of a MyOKHttpClient. It gets {myReturnS, body} or {myReturnS, "error"}.
 */
interface MyWebService {
    void MyPostExecute(String[] result);
}
