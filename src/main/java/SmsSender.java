/*
 * Builds a PaymentInfo once at construction and sends billing SMS through the Wireless Messaging
 * API. SmsSendThread reads payInfo, hasFreeCode and sendMode, and writes the result of
 * sendFromSender into sendResult. getTotalCount adds one free message to the paid quantity.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    /**
     * Amounts are passed as strings, since createPaymentInfo requires an even value of at most two
     * digits.
     */
    private String[] channelIds = new String[]{"4", "2", "2", "2", "2", "2", "2"};
    PaymentInfo payInfo;
    public boolean hasFreeCode=false;
    public int sendMode;
    public int retryCount=0;
    public String statusText;
    public int state;
    public int sendResult=-1;

    public SmsSender() {
        try {
            // blinkTimer2 must be 0 to 6. Index 0 bills amount "4" and the rest bill "2". If
            // this fails, payInfo stays null and hasFreeCode stays false, so getTotalCount must
            // not be called.
            payInfo = PaymentFactory.createPaymentInfo("135","001","00","000",channelIds[BattleScene.blinkTimer2]);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A free code counts only when both its number and content were set.
        if(payInfo.getFreeNumber() != null&&payInfo.getFreeContent()!=null){
            hasFreeCode =  true;
        }else{
            hasFreeCode = false;
        }
    }

    static int sendFromSender(SmsSender sender, String number, String content) {
        return sendSms(number, content);
    }

    // Returns 0 on success, 1 on a security error, 2 on an I/O error, 3 on any other error
    private static int sendSms(String number, String content)
    {
        MessageConnection connection;
        String url;
        TextMessage message;
        // The connection is closed in finally on every path, and a close failure is only printed.
        url = (new StringBuffer()).append("sms://").append(number).toString();
        connection = null;
        try
        {
            connection = (MessageConnection)Connector.open(url);
            message = (TextMessage)connection.newMessage("text");
            message.setPayloadText(content);
            connection.send(message);
            return 0;
        }
        catch(SecurityException s)
        {
            return 1;
        }
        catch(IOException ex)
        {
            return 2;
        }
        catch(Exception exc)
        {
            return 3;
        }
        finally
        {
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
        }
    }

    public final int getTotalCount() {
        int totalConts;
        if(hasFreeCode){
            // For example, amount "4" on set 2 gives quantity 2, and a free code raises the total
            // to 3.
            totalConts=1+payInfo.getQuantity();
        }else{
            totalConts=payInfo.getQuantity();
        }
        return totalConts;
    }
}
