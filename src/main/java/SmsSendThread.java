/**
 * Sends one SMS for an SmsSender off the caller's thread: the free message when a free code exists
 * and sendMode is 0, otherwise the paid one. The result code is written to sender.sendResult,
 * which starts at -1.
 */
final class SmsSendThread extends Thread {

    private SmsSender sender;

    SmsSendThread(SmsSender sender) {
        this.sender = sender;
    }


    public final void run() {
        String paidNumber;
        String paidContent;
        if (sender.hasFreeCode) {
            if (sender.sendMode == 0) {
                paidNumber = sender.payInfo.getFreeNumber();
                paidContent = sender.payInfo.getFreeContent();
            } else {
                paidNumber = sender.payInfo.getPaidNumber();
                paidContent = sender.payInfo.getPaidContent();
            }
        } else {
            paidNumber = sender.payInfo.getPaidNumber();
            paidContent = sender.payInfo.getPaidContent();
        }
        sender.sendResult = SmsSender.sendFromSender(sender, paidNumber, paidContent);
    }
}
