/*
 * Plain data holder describing one filter by id, display name and thumbnail URL, with a readable
 * toString for debugging output.
 */
package com.calrevo.android.model;

public class Filter {
  private String filterId;
  private String filterName;
  private String thumbnailUrl;

  public String getFilterId() {
    return filterId;
  }

  public void setFilterId(String filterId) {
    this.filterId = filterId;
  }

  public String getFilterName() {
    return filterName;
  }

  public void setFilterName(String filterName) {
    this.filterName = filterName;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  /**
   * Leaves all three fields null until the setters are called.
   */
  public Filter() {

  }

  /**
   * Routes values through the setters, so any logic added to a setter also applies to this
   * constructor.
   */
  public Filter(String filterId, String filterName, String thumbnailUrl) {
    setFilterId(filterId);
    setFilterName(filterName);
    setThumbnailUrl(thumbnailUrl);
  }

  @Override
  public String toString() {
    return String.format("Filter {Id:%s, name:%s, uri:%s}", filterId,
      filterName, thumbnailUrl);
  }
}
