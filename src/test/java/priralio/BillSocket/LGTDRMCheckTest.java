/*
 * Checks how the activity turns the ARM service's answer into the CBDRMResult text. Each test
 * swaps the ARM binder that LGTExample.start registered, calls checkLicence, and compares the
 * whole message plus code. JUnit makes a new instance for each test, so every test gets a fresh
 * activity with both services installed.
 */
package priralio.BillSocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.RemoteException;

import com.lgt.arm.ArmInterface;
import com.lgt.arm.ArmService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LGTExample.ShadowLGTActivity.class, LGTExample.ShadowBindByAction.class})
public class LGTDRMCheckTest {

    private final LGTActivity activity = LGTExample.start("01012345678");

    // Puts an ARM app in place whose executeArm answers the code given.
    private void armAnswers(int code) {
        // Installing under the same action replaces the ARM binder from start, so the activity's
        // next bind gets this object.
        LGTExample.install(ArmInterface.class.getName(), ArmService.class, new ArmInterface.Stub() {
            public int executeArm(String aid) {
                return code;
            }
        });
    }

    @Test
    public void armRefusesWithoutPurchaseRecord() throws Exception {
        // The wrapper forwards to the ARM stub's own binder, so its fixed refusal is still used,
        // while the list records each aid passed in.
        ArmInterface arm = ArmInterface.Stub.asInterface(Robolectric.setupService(ArmService.class).onBind(null));
        List<String> ids = new ArrayList<>();
        LGTExample.install(ArmInterface.class.getName(), ArmService.class, new ArmInterface.Stub() {
            public int executeArm(String aid) throws RemoteException {
                ids.add(aid);
                return arm.executeArm(aid);
            }
        });
        // The expected text ends in the code the ARM service returned, which shows the activity
        // appends the raw code after its message.
        assertEquals("구매이력이 확인되지 않았습니다. 고객센터(019114)로 문의하세요.(9) -268435447",
                LGTExample.checkLicence(activity, "ARM12345", "PID67890"));
        // executeArm is called exactly once, and with the armId argument only; the pid is not
        // passed to it.
        assertEquals(List.of("ARM12345"), ids);
    }

    @Test
    public void armCodeGivesItsMessage() throws Exception {
        // The two answers are checked in turn. A code the activity knows gets its own message,
        // while 7 gets a different message that is still followed by 7.
        armAnswers(-268435448);
        assertEquals("사용권한이 확인되지 않았습니다. 다시 시도해 주세요.(8) -268435448",
                LGTExample.checkLicence(activity, "ARM12345", "PID67890"));
        armAnswers(7);
        assertEquals("예상치 못한 오류입니다. 다시 시도해 주세요. 7",
                LGTExample.checkLicence(activity, "ARM12345", "PID67890"));
    }

    @Test
    public void missingArmAppIsNotInstalled() throws Exception {
        // declareActionUnbindable makes bindService fail for this action. The expected code -1
        // with its message shows how the activity reports that.
        shadowOf(activity.getApplication()).declareActionUnbindable(ArmInterface.class.getName());
        assertEquals("연동 프로그램이 설치되어 있지 않습니다. 휴대폰 업그레이드를 수행해주세요. -1",
                LGTExample.checkLicence(activity, "ARM12345", "PID67890"));
    }
}
