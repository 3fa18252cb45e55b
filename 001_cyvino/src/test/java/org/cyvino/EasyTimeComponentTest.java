/*
 * Feeds one mocked event to EasyTimeComponent with mocked strategies from its supplier and checks
 * it stops at the first failed check, canMakeRequest first and isLicenseValid second.
 */
package org.cyvino;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import org.cyvino.async.EasyTimeAsyncEvent;
import org.cyvino.strategy.StrategyBase;
import org.junit.jupiter.api.Test;

class EasyTimeComponentTest {

    @Test
    void stopsAtTheFirstCheckThatFails() {
        final EasyTimeAsyncEvent event = mock(EasyTimeAsyncEvent.class);

        // An unstubbed Mockito boolean answers false, so this strategy refuses requests and
        // nothing after that check may run.
        final StrategyBase noRequests = mock(StrategyBase.class);
        new EasyTimeComponent(() -> noRequests).processEventEntity(event);
        verify(noRequests).canMakeRequest();
        verifyNoMoreInteractions(noRequests);

        final StrategyBase unlicensed = mock(StrategyBase.class);
        when(unlicensed.canMakeRequest()).thenReturn(true);
        new EasyTimeComponent(() -> unlicensed).processEventEntity(event);
        verify(unlicensed).canMakeRequest();
        verify(unlicensed).isLicenseValid();
        // Listing the event shows neither run read it.
        verifyNoMoreInteractions(unlicensed, event);
    }
}
