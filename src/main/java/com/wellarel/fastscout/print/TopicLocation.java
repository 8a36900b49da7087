/*
 * A location that stands for one topic inside a parent location: its name comes from the topic,
 * its type is "Topic", and equality adds a topic comparison to the superclass check.
 * TopicCell.getPrimitive creates one for each printed topic.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.fastscout.topics.Topic;

/**
 * A location that refers to a specific topic.
 *
 */
public class TopicLocation extends Location {
	private Topic topic;
		
	public TopicLocation(Location location, Topic topic) {
		super(null, location);
		this.topic = topic;
	} 
	
	@Override
	public String getName() {
		return topic.getName();
	}

	public String getType() {
		return "Topic";
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		TopicLocation topicLocation = (TopicLocation) o;

		if (topic != null ? !topic.equals(topicLocation.topic) : topicLocation.topic != null) return false;

		return true;
	}
	
}
