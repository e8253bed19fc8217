public final class GridPosition {
  
  public int cellX;
  public int cellY;

  public int pixelX;
  public int pixelY;
    
  /**
   * Instantiate a GridPosition object from grid cell co-ordinates.
   * 
   * @param gridX cell column.
   * @param gridY cell row.
   */
  public GridPosition(int gridX, int gridY) {
   
    setPosition(gridX,gridY);
    
  }
  
  /**
   * Set the cell co-ordinates and derive the pixel co-ordinates (35 pixels per cell).
   * 
   * @param gridX cell column.
   * @param gridY cell row.
   */
  private void setPosition(int gridX, int gridY) {
    
    this.cellX = gridX;
    this.cellY = gridY;
    
    this.pixelX = gridX*35;
    this.pixelY = gridY*35;
    
  }
  
  
  // ******************************************************************************
  
  public final String toString() {
  
    return cellX + "," + cellY + " (" + pixelX + "," + pixelY + ")";
    
  }
  
}
