// Stand-in for the maker's DocumentService: only the members this project calls.
package org.gardavan.sengee.service;

/**
 * Stores documents a task produces (view data, ...), keyed by task id, type, id and an optional
 * name; DocumentHelper.buildDocumentUrl gives the URL of the same keys.
 */
public interface DocumentService {
    void addDocument(String taskId, String type, String id, String name, byte[] data);
}
