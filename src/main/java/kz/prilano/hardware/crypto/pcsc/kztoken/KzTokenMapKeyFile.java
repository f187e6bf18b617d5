package kz.prilano.hardware.crypto.pcsc.kztoken;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Класс для формирования ключевого контейнера КЗ токена
 */
public class KzTokenMapKeyFile {
    
    /**
     * Заголовок файла для формирования контейнера
     */
    private byte[] header = {0x01, 0x00, 0x00, 0x10};
    /**
     * Полученные элементы из контейнера
     */
    private LinkedHashMap<String, byte[]> elements = new LinkedHashMap<>();
    
    /**
     * Стандартный конструктор
     */
    public KzTokenMapKeyFile() {
    } 
    
    /**
     * Стандартный конструктор
     * @param data элементы в виде массива байтов
     */
    public KzTokenMapKeyFile(byte[] data) {
        addElements(data);
    } 
    
    /**
     * Получить идентификатор элемента
     * @param name имя элемента
     * @return идентификатор
     */
    public byte getIdElement(String name) {
        // Returns 0 for an unknown name, which getUniqueElement never hands out; callers check
        // isNameExists first.
        byte ret = 0;
        if (isNameExists(name)) {
            ret = elements.get(name)[0];
        }
        return ret;
    }
    
    /**
     * Получить количество элементов в контейнере
     * @return количество элементов
     */
    public int getElemetCount() {
        return elements.size();
    }
    
    /**
     * Проверка существование элемента в контейнере, по имени
     * @param name имя элемента
     * @return если существует, то true имеется, иначе false
     */
    public boolean isNameExists(String name) {
       return elements.containsKey(name); 
    }
    
    /**
     * Преобразование элементов в контейнере в массив байтов
     * @return массив байтов элементов из контейнера
     */
    public byte[] getElementsBuffer() {
        // Layout: the 4-byte header, then for each element its id byte, the name in the platform
        // default charset and a 0 terminator. Header plus id 3 named "ab" gives 8 bytes: 01 00 00
        // 10 03 61 62 00.
        byte[] ret = null;
        LinkedHashMap<byte[], Integer> bytes = new LinkedHashMap<>();
        //Элементы контейнера
        Iterator<String> item = elements.keySet().iterator();              
        //Вносим заголовок
        bytes.put(header, header.length);
        int size = header.length;
        while (item.hasNext()) {                   
            // A fresh terminator array is needed on each pass: byte[] keys compare by identity, so
            // a reused array would be one map entry and be written only once.
            byte[] nullTerm = new byte[1];//NULL
            nullTerm[0] = 0x00;
            String tmp = item.next();
            byte[] nameBytes = tmp.getBytes();
            //Вносим id
            bytes.put(elements.get(tmp), 1);
            //Вносим имя
            bytes.put(nameBytes, nameBytes.length);
            //Вносим терминатор
            bytes.put(nullTerm, 1);
            size = size + 2 + nameBytes.length; //2 >> id + terminator
        }
        ret = new byte[size];
        int index = 0;
        for (Map.Entry<byte[], Integer> entry : bytes.entrySet()) {
            System.arraycopy(entry.getKey(), 0, ret, index, entry.getValue());
            index += entry.getValue();
        }
        return ret;
    }
    
    /**
     * Формирование уникального идентификатора элемента контейнера
     * @return свободный идентификатор
     */
    public Byte getUniqueElement() {
        // Returns the smallest id from 1 upward not used by any element; with ids 1 and 2 taken it
        // returns 3.
        Byte ret = (byte)1;
        Object[] ids = elements.values().toArray();
        for (int i = 1; i < 250; i++) {
            boolean found = false;
            ret = (byte)i;
            for (int j = 0; j < ids.length; j++) {
                if (((byte[])ids[j])[0] == ret) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                break;
            }
        }
        return ret;
    }  
    
    /**
     * Добавить массив элементов
     * @param data массив байтов
     */
    public void addElements(byte[] data) {
        byte[] num = null;
        // Parsing starts after the 4-byte header and replaces any elements already held.
        int ln = 4;
        elements.clear();
        //Перебираем все элементы в файле
        while (ln < data.length) {                    
            num = new byte[1];
            num[0] = data[ln];
            String tmp = "";
            // An id byte below 1 as a signed byte, such as 0 padding, ends the list.
            if (num[0] < 1){
                break;
            }
            // The last name may lack its terminator: it then runs to the end of the data.
            for (int i = ln + 1; i <= data.length; i++) {
                if (i == data.length || data[i] == 0) {
                    tmp = new String(data, (ln + 1), (i - ln - 1));
                    ln = i + 1;
                    break;
                }
            }
            // An empty name is skipped; a repeated name keeps its first position but takes the
            // later id.
            if (!tmp.isEmpty()) {
                elements.put(tmp, num);
            }  
        }
    }
      
    /**
     * Добавить элемент, по имени и идентификатору
     * @param name  имя нового элемента
     * @param id идентификатор
     */
    public void addElement(String name, Byte id) {
        byte[] el = new byte[1];
        el[0] = id;
        // An existing name is overwritten with the new id.
        elements.put(name, el);
    }
    
    /**
     * Удалить элемент, по имени
     * @param name имя для удаления
     */
    public void delElement(String name) {
        elements.remove(name);
    }
    
    /**
     * Получить все имена элементов
     * @return имена добавленных элементов
     */
    public Object[] getNamesElement() {
        return elements.keySet().toArray();
    }
    
    /**
     * Очистка элементов контейнера
     */
    public void clear() {
        elements.clear();
    }    
}
