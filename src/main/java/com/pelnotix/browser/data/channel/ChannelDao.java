/*
 * Channel store contract: list all, delete by id, rewrite order, add one.
 */
package com.pelnotix.browser.data.channel;

import java.util.List;

public interface ChannelDao {
    public List<Channel> getAll();

    public void deleteById(String id);

    public void updateOrder(List<Channel> channels);

    public boolean add(Channel channel);
}
