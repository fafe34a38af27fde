/*
 * These tests check alice's linked IM services and notifications, with AliceSession already logged
 * in. They move through the service menus and the sign-on wizard, and use the gateway's operator
 * "drop" and "push" lines to raise notifications. They run in name order on shared state. a links
 * the second service and signs the first one on. b expects both of those when it signs on all. c
 * signs the third service off and then unlinks it. d drops service 85.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.EventRecord;
import unnamed.MenuForm;

/** The linked IM services and notifications, with alice (services 85 and 87 linked); in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest extends AliceSession {

    private static void awaitIdle() throws Exception {
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.progressShown();
            }
        });
    }

    @Test
    public void a_linkAServiceThroughItsForm() throws Exception {
        // alice starts with the first service linked and the second not.
        assertTrue(Settings.firstServiceLinked);
        assertFalse(Settings.secondServiceLinked);
        choose(StringTable.text(331));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.currentScreen == 22;
            }
        });
        canvas.refreshScreen();
        assertEquals(StringTable.text(331), canvas.form.text);
        // The name goes in row 0, and item 1 submits it. The gateway stores each non-empty service
        // field as linked and clears "on" for every service left unlinked.
        canvas.form.row(0).value = "alice86";
        canvas.selection = 1;
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.secondServiceLinked && Settings.currentScreen == 10;
            }
        });
        assertEquals(1, Settings.readIntSetting(5));

        // a linked service's info gives its menu
        choose(StringTable.text(195));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.popups.isEmpty();
            }
        });
        assertEquals(StringTable.text(195), ((MenuForm) canvas.popups.lastElement()).title);
        // its first item signs the service on
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.firstServiceOn;
            }
        });
    }

    @Test
    public void b_setupWizardSignsOnLinkedServicesInOrder() throws Exception {
        // The wizard has finished when setupState reaches 4. Service 88 was never linked, so it
        // stays off, and the selected service ends at 89, one past 88.
        choose("Sign on all");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.setupState == 4;
            }
        });
        assertTrue(Settings.firstServiceOn);
        assertTrue(Settings.secondServiceOn);
        assertTrue(Settings.thirdServiceOn);
        assertFalse(Settings.fourthServiceOn);
        assertEquals(89, canvas.selectedService);
        assertEquals(10, Settings.currentScreen);
    }

    @Test
    public void c_signOffAndUnlinkedServiceRefused() throws Exception {
        // the menu of a service that is on signs it off
        choose(StringTable.text(136));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.popups.isEmpty();
            }
        });
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !Settings.thirdServiceOn;
            }
        });
        // The gateway maps 88 to index 3, finds nothing linked there and answers a type-0 error
        // with this text.
        canvas.selectedService = 88;
        protocol.sendCallPacket((short) 206, 88, 1, false);
        awaitMessage();
        assertEquals("The service is not linked", canvas.message[0]);
        assertFalse(Settings.fourthServiceOn);
        canvas.fire();

        // the menu's second item unlinks
        choose(StringTable.text(136));
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !canvas.popups.isEmpty();
            }
        });
        ((MenuForm) canvas.popups.lastElement()).selection = 1;
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !Settings.thirdServiceLinked && canvas.setupState == 4;
            }
        });
    }

    @Test
    public void d_droppedServiceAndNotifications() throws Exception {
        // 60 seconds keeps the drop notification up long enough to check it and dismiss it by
        // hand.
        Settings.notificationSeconds = 60;
        // The operator marks service 85 (index 0) off and pushes two packets. The first is a 207
        // with field 2 set to 0 and this text. The second is a type-5 notice whose fields 2 and 4
        // are "service" and "dropped", which the checks below read.
        gateway.operator("drop alice 85");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return canvas.message != null && !Settings.notifications.isEmpty();
            }
        });
        assertFalse(Settings.firstServiceOn);
        assertEquals("The service dropped", canvas.message[0]);
        assertEquals(36, canvas.messageScreen);
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.notificationShown;
            }
        });
        assertEquals("dropped", ((EventRecord) Settings.notifications.elementAt(0)).text);
        assertTrue(canvas.lines().contains("* service: dropped"));

        // fire dismisses the head (request 9)
        canvas.fire();
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.notifications.isEmpty();
            }
        });

        // a notification leaves by itself after notificationSeconds
        Settings.notificationSeconds = 1;
        // The fields are the byte 1, "bob", "transfer", "bob sent you 5" and the int 5, the same
        // shape as the notice the gateway pushes after a credit transfer.
        gateway.operator("push alice 8 1=b1 2=sbob 3=stransfer 4=sbob_sent_you_5 5=i5");
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return Settings.notificationShown;
            }
        });
        await(new MidpTestSupport.Condition() {
            public boolean holds() {
                return !Settings.notificationShown && Settings.notifications.isEmpty();
            }
        });
    }
}
