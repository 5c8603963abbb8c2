package com.brirovia.analytics.model.events;

import java.util.List;

/**
 * Stores events recorded on the device and reads them back.
 */
public interface RecordEventDAO {
    void insertEvent(RecordEventsTab event);

    /**
     * Every stored event, oldest first; an empty list when none is stored.
     */
    List<RecordEventsTab> getEvents();
}
