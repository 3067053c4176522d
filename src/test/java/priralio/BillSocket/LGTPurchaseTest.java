/*
 * Drives single purchases through the bill-socket service to local BillServers and checks the
 * result code and the texts sent to CBPurchaseRetMsg. CodeServer overwrites the result byte of the
 * base server's answer and keeps the decoded request. purchaseAt points the library at a port with
 * LGTInitLib before each purchase, so every call can target a different server.
 */
package priralio.BillSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import billserver.BillServer;
import com.priralio.common.bill.IBillSocket;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LGTExample.ShadowLGTActivity.class, LGTExample.ShadowBindByAction.class})
public class LGTPurchaseTest {

    // A billing server that answers with the code given and keeps the request it got.
    static class CodeServer extends BillServer {
        final int mCode;
        String mRequest;

        /**
         * super(0) binds a free port, and start() runs in the constructor, so the server is
         * accepting before getPort is handed to LGTInitLib.
         */
        CodeServer(int code) throws IOException {
            super(0);
            mCode = code;
            start();
        }

        @Override
        protected byte[] answer(int command, int carrier, int game_idx, String pid, String line) {
            // The decoded fields are kept space-separated, for example "7000 3 7 GOLD100
            // 010098765432" in the paid test.
            mRequest = command + " " + carrier + " " + game_idx + " " + pid + " " + line;
            byte[] answer = super.answer(command, carrier, game_idx, pid, line);
            // The cast keeps the low 8 bits, so -2 is stored as 0xFE. The expected results show
            // the activity reads the byte back as a signed value.
            answer[12] = (byte) mCode;
            return answer;
        }
    }

    private LGTActivity activity;
    private LGTExample.ShadowLGTActivity host;

    @Before
    public void setUp() {
        activity = LGTExample.start("01098765432");
        host = Shadow.extract(activity);
    }

    private int purchaseAt(int port) throws InterruptedException {
        // Carrier 3 and game 7 are the values the paid test finds in the request.
        activity.LGTInitLib("127.0.0.1", port, 3, 7);
        return LGTExample.purchase(activity, "GOLD100", 1100);
    }

    @Test
    public void paidPurchaseSendsTheRequestAndPasses() throws Exception {
        CodeServer server = new CodeServer(1);
        assertEquals(1, purchaseAt(server.getPort()));
        assertTrue(host.mMessages.contains("PASS"));
        // 7000 is the command the activity sent. The line "01098765432" set in setUp arrives as 12
        // characters, "010098765432".
        assertEquals("7000 3 7 GOLD100 010098765432", server.mRequest);
    }

    @Test
    public void serverAnswerGivesTheResult() throws Exception {
        // names and codes are paired by index, and each code gets a new CodeServer because a
        // CodeServer's code is fixed when it is built. mMessages grows across the iterations, so
        // contains only shows that the name appeared at some point.
        String[] names = {"ERR_MONTH", "ERR_LGMAN", "ERR_UPGRADE", "ERR_HALL1", "ERR_HALL2", "ERR_ETC"};
        int[] codes = {-2, -4, -5, -10, -11, -12};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], purchaseAt(new CodeServer(codes[i]).getPort()));
            assertTrue(host.mMessages.contains(names[i]));
        }
        // A plain BillServer answers all zeros, which gives result 0 and "FAIL".
        BillServer unpaid = new BillServer(0);
        unpaid.start();
        assertEquals(0, purchaseAt(unpaid.getPort()));
        assertTrue(host.mMessages.contains("FAIL"));
    }

    @Test
    public void nothingListeningFailsToConnect() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 yields a port that nothing is listening on
        // once the block ends, so the connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertEquals(0, purchaseAt(port));
        assertTrue(host.mMessages.contains("소켓 연결에 실패했습니다."));
    }

    @Test
    public void missingBillSocketAppIsAnError() throws Exception {
        // Only a result is awaited, not the unbinding that LGTExample.purchase also waits for,
        // because the bind for this action fails.
        shadowOf(activity.getApplication()).declareActionUnbindable(IBillSocket.class.getName());
        activity.LGTPurchase("GOLD100", 1100);
        LGTExample.await(() -> !host.mResults.isEmpty());
        assertEquals(0, (int) host.mResults.get(0));
        assertTrue(host.mMessages.contains("ERROR"));
    }
}
