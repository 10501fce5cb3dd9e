/*
 * Contract for storing Site records: add, update, delete one or all, and list them.
 */
package com.fendanex.godzilla.interfaces;

import com.fendanex.godzilla.models.Site;

import java.util.List;

public interface IController {
    void add(Site site);
    void update(Site site);
    void delete(Site site);
    void deleteAll();
    List queryAll();
}
