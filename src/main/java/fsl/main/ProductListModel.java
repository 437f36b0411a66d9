package fsl.main;

import fsl.util.ProductFields;
import fsl.util.ProductInfoManager;
import fsl.util.ProductModel;
import fsl.util.ProductSources;

import java.util.ArrayList;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The table model for a list of available products. Contains the heavy functionality calculating which
 * products should be included based on the available times, sources and fields.
 */
public class ProductListModel extends AbstractTableModel implements ListSelectionListener
{
  // PRIVATE VARIABLES
  private boolean repopulating = false;
  private ProductInfoManager productInfoManager;
  private DisplayManager displayManager;
  private ProductSources productSources = ProductSources.getSources("Sources");
  private ProductFields[] productFields =
  {
    ProductFields.getFields("Basic"),
    ProductFields.getFields("Derived"),
    ProductFields.getFields("Other"),
  };
  private ArrayList<ProductModel> products;
  
  // CONSTRUCTOR
  public ProductListModel(ProductInfoManager productInfoManager, DisplayManager displayManager)
  {
    this.productInfoManager = productInfoManager;
    this.displayManager = displayManager;
    products = new ArrayList<ProductModel>();
  }
  
  // TABLE MODEL METHODS
  public int getRowCount()
  {
    return products.size();
  }
  
  public int getColumnCount()
  {
    return 4;
  }
  
  public String getColumnName(int columnIndex)
  {
    if (columnIndex == 0)
      return "Time";
    else if (columnIndex == 1)
      return "Product";
    else if (columnIndex == 2)
      return "Image";
    else
      return "Inventory";
  }
  
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    ProductModel model = (ProductModel)products.get(rowIndex);
    if (columnIndex == 0)
      return model.getTimes();
    else if (columnIndex == 1)
      return model.getName();
    else if (columnIndex == 2)
      return new Boolean(model.getImage());
    else
      return model.getInventory();
  }
  
  // PUBLIC METHODS
  /**
   * Returns the product at the specified index of the table.
   */
  public ProductModel getProductAt(int index)
  {
    return products.get(index);
  }
  
  /**
   * Returns indices of all products currently selected.
   */
  public ArrayList<Integer> getSelectedIndices()
  {
    ArrayList<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < products.size(); i++)
    {
      if (products.get(i).getSelected())
        indices.add(new Integer(i));
    }
    
    return indices;
  }
  
  /**
   * Updates the model when the selection changes in the table.
   */
  public void valueChanged(ListSelectionEvent lse)
  {
    if (repopulating)
      return;
    ListSelectionModel select = (ListSelectionModel)lse.getSource();
    if (select.getValueIsAdjusting())
      return;
    int firstIndex = lse.getFirstIndex();
    int lastIndex = lse.getLastIndex();
    for (int i = firstIndex; i <= lastIndex && i < products.size(); i++)
      products.get(i).setSelected(select.isSelectedIndex(i));
  }
  
  /**
   * Returns the class type of a column.
   */
  public Class getColumnClass(int col)
  {
    return (col == 2 ? Boolean.class : String.class);
  }
  
  /**
   * Editable state of a cell.
   */
  public boolean isCellEditable(int row, int col)
  {
    return col == 2;
  }
  
  /**
   * Updates model and view when a value changes.
   */
  public void setValueAt(Object value, int row, int col)
  {
    (products.get(row)).setImage(((Boolean)value).booleanValue());
    fireTableCellUpdated(row, col);
  }
  
  /**
   * Clears this list of all products.
   */
  public void clear()
  {
    products.clear();
    repopulating = true;
    fireTableDataChanged();
    repopulating = false;
  }
  
  /**
   * Populates the list with products based on source, field and time. Carries the unselected and image
   * states of the previous products over to matching new ones.
   */
  public void populate(String[] sources, String[] fields, String[] times)
  {
    ArrayList previousProducts = products;
    int canonicalNumber = displayManager.getScaleInfo().getCanonicalNumber();
    products = new ArrayList<ProductModel>();
    for (int i = 0; i < sources.length; i++)
    {
      String source = productSources.getIdentifier(sources[i]);
      for (int j = 0; j < fields.length; j++)
      {
        String field = null;
        for (int k = 0; k < productFields.length && field == null; k++)
          field = productFields[k].getIdentifier(fields[j], sources[i]);
        ProductModel current = new ProductModel(source, field, null, canonicalNumber);
        if (productInfoManager.doesProductExist(current))
          products.add(current);
        for (int k = 0; k < times.length; k++)
        {
          ProductModel product = new ProductModel(source, field, times[k], canonicalNumber);
          if (productInfoManager.doesProductExist(product))
            products.add(product);
        }
      }
    }
    ProductModel previous;
    int index;
    for (int i = 0; i < previousProducts.size(); i++)
    {
      previous = (ProductModel)previousProducts.get(i);
      if (!previous.getSelected() || previous.getImage())
      {
        index = products.indexOf(previous);
        if (index == -1)
          continue;
        if (!previous.getSelected())
          products.get(index).setSelected(false);
        if (previous.getImage())
          products.get(index).setImage(true);
      }
    }
    
    repopulating = true;
    fireTableDataChanged();
    repopulating = false;
  }
}
