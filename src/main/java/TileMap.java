/*
 * Loads a layered 2D map from a little-endian binary resource, then answers tile-occupancy queries
 * and draws the parts of each layer that fall inside a clip rectangle. load fills a shared table
 * of (x,y) short pairs, origins, and per-layer arrays whose entries are indices into that table.
 * Positions, cell sizes, grid sizes and image source offsets are therefore all looked up through
 * origins. Tile layers store a row-major grid in which 255 marks an empty cell, object layers
 * store one four-short record per object, and the collision layer also keeps a bitmask per cell
 * built from the remaining unstored layers. load must run before any query or draw, and readMode
 * decides which image data loadByMode prepares.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
/**
 * Decoded images, indexed by the image number stored in each cell or object record; filled in
 * modes 0 and 1.
 */
private Image[] images;
/**
 * Shared table of (x,y) pairs; element 0 is an x or width and element 1 a y or height, and every
 * index held in layers points into this table.
 */
private short origins[][];
/**
 * Per stored layer, slot 0 is a header whose first short is the type (1 tile, 2 object) followed
 * by indices into origins, and slot 1 holds the flat cell or object records.
 */
private short layers[][][];
/**
 * Mode 2 only: per image file, the {width, height} pair and the value grid returned by loadTable.
 */
private short[][][] cellData;
private java.io.DataInputStream is;
public int layerCount;
private int objectLayerCount;
private int collisionLayer;
/**
 * Mode 1 only: each image sliced into pieces the size of the collision layer's cells, in row-major
 * order.
 */
private Image[][] frames;
/**
 * The result is cast to byte, so it is only exact for counts up to 127.
 */
public final byte getCols(int layerID) {
  return (byte)(getPixelWidth(layerID)/getCellWidth(layerID));
}
public final byte getRows(int layerID) {
  return (byte)(getPixelHeight(layerID)/getCellHeight(layerID));
}
private String[] fileName;
/**
 * 0 loads PNG images, 1 loads PNG images plus sliced frames, 2 loads .pixels tables instead of
 * images; fixed at construction.
 */
private byte readMode;
private short tile_width;
private short tile_height;
public TileMap(byte readMode) {
  this.readMode = readMode;
}
/**
 * After this the accessors index null arrays, so load must run again before any query or draw.
 */
public final void release() {
  images = null;
  origins = null;
  layers = null;
  frames = null;
  fileName = null;
  System.gc();
}
public final void load(String fileName,int layerCount,int objectLayerCount,int collisionLayer) {
try {
  // Each unstored layer supplies one bit of a short mask, so at most 15 are accepted (bits 0 to
  // 14, the highest worth 16384); the collision layer must be one of the stored layers.
  if ((layerCount-objectLayerCount)>15||collisionLayer>=objectLayerCount||layerCount<0||objectLayerCount<0||collisionLayer<0) {
    throw  new IllegalArgumentException();
  }
  this.collisionLayer = collisionLayer;
this.layerCount=layerCount;
this.objectLayerCount = objectLayerCount;
is = new java.io.DataInputStream(this.getClass().getResourceAsStream(fileName));

int imageTableLength;
int imageNameLength;
char imageNameChar;
String temp_string;

// After the fixed header, the file holds the image name table, the origins table, one separator
// byte, the stored layers and then the mask-only layers.
is.skipBytes(10);
imageTableLength = readUnsignedByte(is);
this.fileName = new String[imageTableLength];
for (int i=0; i<imageTableLength; i++) {
  temp_string = "";
  is.skipBytes(1);
  // Each name entry is one skipped byte, a length byte, six skipped bytes and then that many
  // 16-bit little-endian characters.
  imageNameLength = readUnsignedByte(is);
  is.skipBytes(6);
  for (int ii=0; ii<imageNameLength; ii++) {
    imageNameChar = (char) readShort(is);
    temp_string += imageNameChar;
  }
  // Mode 2 reads precomputed tables; every other mode, including unknown values, resolves to a PNG
  // resource at the root.
  switch (readMode) {
    case 2:
      temp_string = "/" + temp_string + ".pixels";
      break;
    default:
      temp_string = "/" + temp_string + ".png";
      break;
  }
  this.fileName[i] = temp_string;
}

// The entry count is a little-endian short, followed by that many x,y short pairs.
origins = new short[readShort(is)][2];
for (int i=0; i<origins.length; i++) {
  origins[i][0] = readShort(is);
  origins[i][1] = readShort(is);
}

is.skip(1);
layers = new short[this.objectLayerCount][][];
for (int i=0; i<this.objectLayerCount; i++) {
  int length2;
  // The high nibble of the layer byte picks the kind: 0x20 is a tile layer and 0x40 an object
  // layer; any other value leaves both slots of layers[i] null.
  short temp_byte =readUnsignedByte(is);
  layers[i] = new short[2][];
  if ((temp_byte&240)==32) {
    // tile layer: origin, cell size and grid size indices
    layers[i][0] = new short[4];
    layers[i][0][0] = 1;
    for (int ii=0; ii<3; ii++) {
      layers[i][0][ii+1] = readShort(is);
    }
    // Cells come row-major; each is a skipped byte, an image index byte (255 for empty) and a
    // short index into origins giving the source offset in that image.
    length2 = readShort(is);
    if (i==collisionLayer) {
      // the collision layer keeps a third slot per cell for the layer mask
      layers[i][1] = new short[length2*3];
      short cells[] = layers[i][1];
      int index = 0;
      for (int ii=0; ii<length2;ii++) {
        is.skip(1);
        cells[index++] = readUnsignedByte(is);
        cells[index++] = readShort(is);
        // The mask starts at zero and is only filled once all stored layers have been read.
        cells[index++] = 0;
      }
    }
    else {
    layers[i][1] = new short[length2*2];
    short cells[] = layers[i][1];
    int index = 0;
    for (int ii=0; ii<length2; ii++) {
      is.skip(1);
      cells[index++] = readUnsignedByte(is);
      cells[index++] = readShort(is);
    }
    }
  }
  else
  if ((temp_byte&240)==64) {
    // object layer: origin and size indices
    layers[i][0] = new short[3];
    layers[i][0][0] = 2;
    for (int ii=0; ii<2; ii++) {
      layers[i][0][ii+1] = readShort(is);
    }
    // Each object record is an image byte, then short indices into origins for position, source
    // offset and size, in that order.
    length2 = readShort(is);
    layers[i][1] = new short[length2*4];
    short cells[] = layers[i][1];
    int index = 0;
    for (int ii=0; ii<length2; ii++) {
      is.skip(1);
      cells[index++] = readUnsignedByte(is);
      cells[index++] = readShort(is);
      cells[index++] = readShort(is);
      cells[index++] = readShort(is);
    }
  }
}
// remaining layers only set bits in the collision layer's mask
for (int i=0; i<layerCount-this.objectLayerCount; i++) {
  // Cell ii of this layer maps to collision cell ii, so this layer may hold no more cells than the
  // collision layer.
  is.skip(7);
  short length2 = readShort(is);
  for (int ii=0; ii<length2; ii++) {
    is.skip(1);
    if (readUnsignedByte(is)!=255) {
      // Bit i marks that the i-th mask-only layer has a tile here; for example, mask layer 2 with
      // a tile at cell 5 adds 4 to layers[collisionLayer][1][17].
      layers[this.collisionLayer][1][ii*3+2] += power(2, i);
    }
    is.skip(2);
  }
}
// Images load last because mode 1 needs the collision layer's cell size, which exists only once
// the layers have been read.
loadByMode(this.fileName);
is.close();
System.gc();
}
catch (IllegalArgumentException e) {
  e.printStackTrace();
}
catch (Exception x) {
  System.out.println("fuck, call JT");
}
finally {
  try {
    is.close();
  }
  catch (Exception e) {
  }
}
}
/**
 * Converts a point in map pixels to a cell of a tile layer and reports whether that cell holds an
 * image; object layers always answer false.
 */
public final boolean hasSolidTile(int pixelX,int pixelY,int layerID) {
  
  if (getLayerType(layerID)!=1) {
    return false;
  }
  // Java division truncates toward zero, so a point 5 pixels left of the origin would map to col 0;
  // points left of or above the origin are checked first and lie outside the map.
  int row = (pixelY-getOriginY(layerID))/getCellHeight(layerID);
  int col = (pixelX-getOriginX(layerID))/getCellWidth(layerID);
  if (pixelX>=getOriginX(layerID)&&pixelY>=getOriginY(layerID)&&col>=0&&col<getGridCols(layerID)&&row>=0&&row<getGridRows(layerID)) {
    int length2 =0;
    // Cells are three shorts wide in the collision layer and two elsewhere, so a cell's image slot
    // sits at (gridCols*row+col) times that width.
    if (layerID==collisionLayer) {
      length2 = getGridCols(layerID)*3*row+col*3;
    }
    else {
      length2 = getGridCols(layerID)*2*row+col*2;
    }
    if (layers[layerID][1][length2]!=255) {
      return true;
    }
    else { 
      return false;
    }
  }
  else {
    return false;
  }
}
/**
 * Same occupancy test as hasSolidTile, but it takes grid coordinates directly, so no origin or
 * cell-size conversion happens.
 */
public final boolean isTileSet(int row,int col,int layerID) {
  
  if (getLayerType(layerID)!=1) {
    return false;
  }
  if (col>=0&&col<getGridCols(layerID)&&row>=0&&row<getGridRows(layerID)) {
    int length2 =0;
    if (layerID==collisionLayer) {
      length2 = getGridCols(layerID)*3*row+col*3;
    }
    else {
      length2 = getGridCols(layerID)*2*row+col*2;
    }
    if (layers[layerID][1][length2]!=255) {
      return true;
    }
    else { 
      return false;
    }
  }
  else {
    return false;
  }
}
/**
 * Writes 255 into the image slot of the cell under a pixel point, so draw skips it and the
 * occupancy tests report false; the collision mask slot is left unchanged.
 */
public final void clearTile(int x,int y,int layerID) {
  
  if (getLayerType(layerID)!=1) {
    return;
  }
  int row = (y-getOriginY(layerID))/getCellHeight(layerID);
  int col = (x-getOriginX(layerID))/getCellWidth(layerID);
  System.out.println("cleanGrid==" + row + " " + col);
  if (col>=0&&col<getGridCols(layerID)&&row>=0&&row<getGridRows(layerID)) {
    int temp_length =0;
    if (layerID==collisionLayer) {
      temp_length = getGridCols(layerID)*3*row+col*3;
    }
    else {
      temp_length = getGridCols(layerID)*2*row+col*2;
    }
    layers[layerID][1][temp_length] = 255;
  }
}
/**
 * Tile layers derive width as cellWidth*gridCols, object layers read it from their size entry, and
 * any other type gives -1.
 */
private short getPixelWidth(int layerID) {
  switch (getLayerType(layerID)) {
    case 1:
      return (short) (getCellWidth(layerID)*getGridCols(layerID));
    case 2:
      return origins[layers[layerID][0][2]][0];
  }
  return -1;
}
private short getPixelHeight(int layerID) {
  switch (getLayerType(layerID)) {
    case 1:
      return (short) (getCellHeight(layerID)*getGridRows(layerID));
    case 2:
      return origins[layers[layerID][0][2]][1];
  }
  return -1;
}
/**
 * Rows come from the x element of the grid-size pair and columns from its y element.
 */
private short getGridRows(int layerID) {
  if (getLayerType(layerID)==1) {
    return origins[layers[layerID][0][3]][0];
  }
  return -1;
}
private short getGridCols(int layerID) {
  if (getLayerType(layerID)==1) {
    return origins[layers[layerID][0][3]][1];
  }
  return -1;
}
public final short getCellWidth(int layerID) {
  if (getLayerType(layerID)==1) {
    return origins[layers[layerID][0][2]][0];
  }
  return -1;
}
public final short getCellHeight(int layerID) {
  if (getLayerType(layerID)==1) {
    return origins[layers[layerID][0][2]][1];
  }
  return -1;
}
private short getLayerType(int layerID) {
  return layers[layerID][0][0];
}
public final short getOriginX(int layerID) {
  return origins[layers[layerID][0][1]][0];
}
public final short getOriginY(int layerID) {
  return origins[layers[layerID][0][1]][1];
}
/**
 * Draws the part of one layer lying in the clip rectangle (clip_x, clip_y, width clip_w, height
 * clip_h, in map coordinates), shifted so that the clip's top-left corner lands at screen point
 * (pos_scrx, pos_scry).
 */
public final void draw(Graphics g,int layerID,boolean isCacheImage,int pos_scrx,int pos_scry,int clip_x,int clip_y,int clip_w,int clip_h) {
  int x1 = clip_x;
  int y1 = clip_y;
  int x2 = clip_w;
  int y2 = clip_h;
  int offset_x = clip_x-pos_scrx;
  int offset_y = clip_y-pos_scry;
  
  switch (getLayerType(layerID)) {
    case 1:
      int temp_start_row =0;
      int temp_end_row = 0;
      int temp_start_col = 0;
      int temp_end_col = 0;
      int temp_origin_x;
      int temp_origin_y;
      int temp_start_x;
      int temp_start_y;
      if (getOriginY(layerID)<y1) {
        // With origin y 0, cell height 16, clip y 40 and clip height 100, rows run from 40/16=2 to
        // 140/16+1=9; the +1 covers a partly visible last row before clamping to the grid.
        temp_start_row = (y1-getOriginY(layerID))/getCellHeight(layerID);
        temp_end_row = (y1-getOriginY(layerID) + y2)/getCellHeight(layerID)+1;
      }
      else {
        // When the layer starts inside the clip, drawing starts at row 0 and the rows end at the
        // clip's bottom edge, measured from the origin.
        temp_end_row = (y1-getOriginY(layerID) + y2)/getCellHeight(layerID)+1;
      }
      if (temp_end_row>getGridRows(layerID)) {
        temp_end_row = getGridRows(layerID);
      }
      if (getOriginX(layerID)<x1) {
        temp_start_col = (x1-getOriginX(layerID))/getCellWidth(layerID);
        temp_end_col = (x1-getOriginX(layerID) + x2)/getCellWidth(layerID)+1;
      }
      else {
        temp_end_col = (x1-getOriginX(layerID) + x2)/getCellWidth(layerID)+1;
      }
      if (temp_end_col>getGridCols(layerID)) {
        temp_end_col = getGridCols(layerID);
      }
      // Pixel position of the first drawn cell; each row restarts x here and steps by one cell
      // width.
      temp_origin_x = getOriginX(layerID)+temp_start_col*getCellWidth(layerID);
      temp_origin_y = getOriginY(layerID)+temp_start_row*getCellHeight(layerID);
      temp_start_x = temp_origin_x;
      temp_start_y = temp_origin_y;
      for (int i=temp_start_row; i<temp_end_row; i++) {
        for (int i2=temp_start_col; i2<temp_end_col; i2++) {
          // 255 marks an empty cell.
          if (getCellValue(i, i2,layerID,30000)!=255) {
            drawClipped(g, images[getCellValue(i, i2,layerID,30000)],temp_start_x-offset_x, temp_start_y-offset_y, getCellValue(i,i2, layerID,30001), getCellValue(i, i2,layerID, 30002), getCellWidth(layerID), getCellHeight(layerID));
          }
          temp_start_x +=getCellWidth(layerID);
        }
        temp_start_x = temp_origin_x;
        temp_start_y +=getCellHeight(layerID);
      }
      break;
    case 2:
      int temp_object_x;
      int temp_object_y;
      short temp_object_width;
      short temp_object_height;
      // Each object record is four shorts, so length/4 is the object count.
      for (int i=0; i<layers[layerID][1].length/4; i++) {
        temp_object_x =getObjectValue(layerID,i,30003)+getOriginX(layerID);
        temp_object_y =getObjectValue(layerID,i,30004)+getOriginY(layerID);
        temp_object_width =getObjectValue(layerID,i,30005);
        temp_object_height =getObjectValue(layerID,i,30006);
        // Objects wholly outside the clip are skipped; an object that only touches an edge still
        // counts as overlapping.
        if (temp_object_x>x1+x2||temp_object_x+temp_object_width<x1||temp_object_y>y1+y2||temp_object_y+temp_object_height<y1) {
          continue;
        }
        Image tempImage = images[getObjectValue(layerID,i,30000)];
        int tempX;
        int tempY;
        int tempW;
        int tempH;
        int offsetX;
        int offsetY;
        // Intersects the object rectangle with the clip, so tempX and tempY become the visible
        // top-left corner and tempW and tempH the visible size.
        if ((tempX = temp_object_x)<x1) {
          tempX = x1;
        }
        if ((tempY = temp_object_y)<y1) {
          tempY = y1;
        }
        if ((tempW = temp_object_x+temp_object_width)>x1+x2) {
          tempW = x1+x2-tempX;
        }
        else {
          tempW = temp_object_x+temp_object_width-tempX;
        }
        if ((tempH = temp_object_y+temp_object_height)>y1+y2) {
          tempH = y1+y2-tempY;
        }
        else {
          tempH = temp_object_y+temp_object_height-tempY;
        }
        // Shifts the source offset by how far the clip cut into the object: an object at x 10 with
        // source x 0, clipped at x 30, gets offsetX 0-(10-30)=20, so only image pixels from 20 on
        // are shown.
        offsetX=temp_object_x-tempX;
        offsetY=temp_object_y-tempY;
        offsetX=getObjectValue(layerID,i,30001)-offsetX;
        offsetY=getObjectValue(layerID,i,30002)-offsetY;
        drawClipped(g,tempImage,tempX-offset_x,tempY-offset_y,offsetX,offsetY, tempW, tempH);
      }
      break;
  }
}
private void loadImages(String[] fileName) {
  images = new Image[fileName.length];
  for (int i=0; i<fileName.length; i++) {
    try {
      images[i] = Image.createImage(fileName[i]);
    }
    catch (IOException ex) {
    System.out.println("read image error : " + fileName[i]);
    }
  }
}
/**
 * Mode 0 loads whole images, mode 1 also cuts each image into collision-cell-sized frames, and
 * mode 2 loads a value table per file while leaving images null.
 */
private void loadByMode(String[] fileName) {
  switch (readMode) {
    case 0:
      loadImages(fileName);
      break;
    case 1:
      loadImages(fileName);
      frames = new Image[fileName.length][];
      for (int i=0; i<fileName.length; i++) {
        try {
          Image temp_frames;
          int temp_image_w;
          int temp_image_h;
          // The file is loaded a second time for slicing; the copy in images stays whole.
          temp_frames = Image.createImage(fileName[i]);
          temp_image_w = temp_frames.getWidth();
          temp_image_h = temp_frames.getHeight();
          int temp_frame_length;
          tile_width = getCellWidth(collisionLayer);
          tile_height = getCellHeight(collisionLayer);
          Image tempImage;
          int count = 0;
          // The frame count is whole cells across times whole cells down: a 64x32 image with 16x16
          // cells gives 4*2=8 frames, numbered row by row, and partial cells at the right or
          // bottom edge are dropped.
          temp_frame_length = temp_image_w/tile_width*(temp_image_h/tile_height);
          frames[i] = new Image[temp_frame_length];
          for (int ii=0; ii<temp_image_h/tile_height; ii++) {
            for (int iii=0; iii<temp_image_w/tile_width; iii++) {
              tempImage = Image.createImage(tile_width, tile_height);
              // Drawing at a negative offset with anchor 20 (TOP|LEFT) copies just one cell into
              // the new mutable image.
              tempImage.getGraphics().drawImage(temp_frames, -(iii*tile_width),-(ii*tile_height) , 20);
              frames[i][count++] = tempImage;
            }
          }
        }
        catch (IOException ex) {
        }
      }
      break;
    case 2:
      cellData = new short[fileName.length][][];
      for (int i=0; i<fileName.length; i++) {
        cellData[i] = loadTable(fileName[i]);
      }
      break;
  }
}
// type 30000: image index, 30001/30002: source x/y in the image
private short getCellValue(int row,int col,int layerID,int type) {
  if (getLayerType(layerID)!=1) {
    return -1;
  }
  int length2 =0;
  if (layerID==collisionLayer) {
    length2 = getGridCols(layerID)*3*row+col*3;
  }
  else {
    length2 = getGridCols(layerID)*2*row+col*2;
  }
  switch (type) {
    case 30000:
      return layers[layerID][1][length2];
    case 30001:
      return origins[layers[layerID][1][length2+1]][0];
    case 30002:
      return origins[layers[layerID][1][length2+1]][1];
  }
  return -2;
}
// type 30000: image index, 30001/30002: source x/y, 30003/30004: position, 30005/30006: size
private short getObjectValue(int layerID,int objNumber,int type) {
  if (getLayerType(layerID)!=2) {
    return -1;
  }
  switch (type) {
    case 30000:
      return layers[layerID][1][objNumber*4];
    case 30001:
      return origins[layers[layerID][1][objNumber*4+2]][0];
    case 30002:
      return origins[layers[layerID][1][objNumber*4+2]][1];
    case 30003:
      return origins[layers[layerID][1][objNumber*4+1]][0];
    case 30004:
      return origins[layers[layerID][1][objNumber*4+1]][1];
    case 30005:
      return origins[layers[layerID][1][objNumber*4+3]][0];
    case 30006:
      return origins[layers[layerID][1][objNumber*4+3]][1];
  }
  return -2;
}
private static short readUnsignedByte(java.io.DataInputStream is) throws IOException {
  return (short) is.readUnsignedByte();
}
// reads a little-endian 16-bit value
private static short readShort(java.io.DataInputStream is) throws IOException {
  int ch1 = is.read(), ch2 = is.read();
  // OR-ing anything with -1 gives -1, so this fires when either read hit the end of the stream;
  // bytes 0x34 then 0x12 give 0x1234.
  if ((ch1 | ch2) == -1) {
    throw new java.io.EOFException();
  }
  return (short) ((ch2<<8)+(ch1&255));
}
/**
 * Powers of two use a shift, e.g. power(2,3)=1<<3=8; other bases start from value and multiply
 * power-1 more times.
 */
private static int power(int value,int power) {
  if (value==2) {
    return 1<<power;
  }
  int ans=value;
  if (power==0) {
    return 1;
  }
  for (int i=0; i<power-1; i++) {
    ans*=value;
  }
  return ans;
}
/**
 * Reads a little-endian width and height followed by width*height shorts; table[0] holds {width,
 * height}, table[1] holds the values in file order, and any failure returns null.
 */
private short[][] loadTable(String fileName) {
  short table[][] = null;
  short width;
  short height;
  java.io.DataInputStream s = null;
  try {
    s = new java.io.DataInputStream("v".getClass().getResourceAsStream(fileName));
    width = readShort(s);
    height = readShort(s);
    table = new short[2][];
    table[0] = new short[2];
    table[1] = new short[width*height];
    table[0][0] = width;
    table[0][1] = height;
    for (int i=0; i<table[1].length; i++) {
      table[1][i] = readShort(s);
    }
    s.close();
  }
  catch (Exception e) {
    try {
      s.close();
    }
    catch (Exception closing) {
    }
    return null;
  }
  System.gc();
  return table;
}
/**
 * Replaces g's clip with the target rectangle and places the image so its pixel (offsetX, offsetY)
 * lands on (clipX, clipY); the clip stays set after return.
 */
private static void drawClipped(Graphics g, Image i,int  clipX,int  clipY,int  offsetX,int offsetY,int clipWidth,int clipHeight) {
  g.setClip(clipX, clipY, clipWidth, clipHeight);
  g.drawImage(i, clipX-offsetX, clipY-offsetY, 20);
}
}
